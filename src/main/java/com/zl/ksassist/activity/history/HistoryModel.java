package com.zl.ksassist.activity.history;

/**
 * 做题记录表（tQueLog）的一行，用于做题记录同步。
 */
public class HistoryModel {
	/** tQueLog.lsh（递增流水号） */
	public int index;
	public String questionId;
	/** 001 做题、002 反馈、003 错题、004 笔记、005 收藏 */
	public String type;
	public String userStatus;
	public String userAnswer;
	public String userTime;
	public String userNote;
	public String userFav;
}
