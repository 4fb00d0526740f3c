/*
 * Mutable bean for one tag attached to an exam point, linking a tag id and tag name to the owning
 * point's id.
 */
package com.zl.ksassist.activity.point;

/**
 * 考点下的一个标签（kTags 表：tId, treeId, tagName）。
 */
public class TagEntity {
	private String tId;
	private String pointId;
	private String tName;

	public String gettId() {
		return tId;
	}

	public void settId(String tId) {
		this.tId = tId;
	}

	public String getPointId() {
		return pointId;
	}

	public void setPointId(String pointId) {
		this.pointId = pointId;
	}

	public String gettName() {
		return tName;
	}

	public void settName(String tName) {
		this.tName = tName;
	}
}
