/*
 * Owns the option rows of one sub-question. Callers add rows through getRadios and call release to
 * free each row and empty the group.
 */
package com.zl.ksassist.activity.question.wrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * 一道小题的单选行：RadioWrapper 选中一行时取消组内其余各行
 */
public class RadioGrouper {

	private List<RadioWrapper> radios = new ArrayList<RadioWrapper>();

	public List<RadioWrapper> getRadios() {
		return radios;
	}

	/**
	 * 释放组内各行并清空
	 */
	public void release() {
		for (int i = 0; i < radios.size(); i++) {
			radios.get(i).release();
		}
		// Clearing after the release loop lets the same grouper be filled with new rows.
		radios.clear();
	}
}
