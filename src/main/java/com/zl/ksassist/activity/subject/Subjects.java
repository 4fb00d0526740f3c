package com.zl.ksassist.activity.subject;

/**
 * 科目目录节点（cataData.php 的上两级），点开后按 id 请求下一级。
 */
public class Subjects extends SubParent {
	/** 数字文本，作为下一级请求的 id */
	private String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
