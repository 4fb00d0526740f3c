/*
 * Mutable holder for one chapter and its subtree, filled from tCate rows. The children list is
 * final and created with the object, so callers fill it in place rather than replacing it. The
 * count, progress and rightCount fields are plain numbers set by whichever screen builds the tree.
 */
package com.zl.ksassist.activity.category;

import java.util.ArrayList;
import java.util.List;

/**
 * 章节（tCate 的一行）。count 的含义随界面而定：题数、收藏数、错题数或续做位置。
 */
public class CategoryInfo {
	private int categoryId;
	private String name;
	/** 父章节 id（tCate.faId，0 为顶层） */
	private int pId;
	private boolean hasChildren;
	private int count;
	/** 已做题数（统计分析） */
	private int progress;
	/** 做对题数（统计分析） */
	private int rightCount;
	/** tCate.remark："1" 表示该章节参加智能组卷 */
	private String type;
	/**
	 * Starts empty; hasChildren is set separately and is not derived from this list.
	 */
	private final List<CategoryInfo> children = new ArrayList<CategoryInfo>();

	public int getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getpId() {
		return pId;
	}

	public void setpId(int pId) {
		this.pId = pId;
	}

	public boolean isHasChildren() {
		return hasChildren;
	}

	public void setHasChildren(boolean hasChildren) {
		this.hasChildren = hasChildren;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public int getRightCount() {
		return rightCount;
	}

	public void setRightCount(int rightCount) {
		this.rightCount = rightCount;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/** "1"（参加组卷）与 "0"（不参加）互换 */
	public void switchType() {
		// Null or any value other than "1" becomes "1", so a chapter with no type is switched on
		// by the first toggle.
		type = "1".equals(type) ? "0" : "1";
	}

	/** 子章节，创建时即有，可修改 */
	public List<CategoryInfo> getChildren() {
		return children;
	}
}
