/*
 * Single-choice sub-question whose answer comes from the first selected option, or "未选择" when none
 * is selected.
 */
package com.zl.ksassist.activity.question.impl;

import com.zl.ksassist.activity.question.Question;

/**
 * 单选题：答案是选中项的选项号
 */
public class QuestionRadio extends QuestionChoose {

	public QuestionRadio(Question question) {
		super(question);
	}

	@Override
	public String calculateAnswer() {
		// Only the first selected item counts, even if several happen to be marked.
		for (ChooseItem item : chooses) {
			if (item.isSelected()) {
				return item.getKey();
			}
		}
		return "未选择";
	}
}
