/*
 * Mutable bean for one node of the exam-point tree. PointListActivity reads its id to load the
 * node's children, its pId to go back up a level, and its name and desc for the title bar and the
 * detail page.
 */
package com.zl.ksassist.activity.point;

/**
 * 考点树的一个节点（kTree 表：treeId, faId, name, con, descript）。
 */
public class PointEntity {
	private String id;
	private String pId;
	private String name;
	private String con;
	private String desc;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getpId() {
		return pId;
	}

	public void setpId(String pId) {
		this.pId = pId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCon() {
		return con;
	}

	public void setCon(String con) {
		this.con = con;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}
}
