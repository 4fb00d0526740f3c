/*
 * Base of the subject-list items, holding the display name and icon type shared by Subjects,
 * Subject and Address; both start null.
 */
package com.zl.ksassist.activity.subject;

/**
 * 科目列表中的一项（目录节点 Subjects、可下载的题库 Subject 或地区 Address）。
 */
public class SubParent {
	private String name;
	/** 图标类型：yiyao、jianzhu、gongcheng、jinrong、qita、sifa */
	private String imgType;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImgType() {
		return imgType;
	}

	public void setImgType(String imgType) {
		this.imgType = imgType;
	}
}
