/*
 * Plain data holder for one exam-guide entry, carrying its numeric id and title through getters
 * and setters.
 */
package com.zl.ksassist.activity.kszn;

/**
 * 考试指南的一条（ksInfo 表：InfoID, Title）。
 */
public class KSInfo {
	private int id;
	private String title;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
