/*
 * Base for option-based sub-questions. It keeps the options in a list that subclasses scan and
 * that callers fill through getChooses.
 */
package com.zl.ksassist.activity.question.impl;

import com.zl.ksassist.activity.question.Question;
import com.zl.ksassist.activity.question.QuestionDetail;

import java.util.ArrayList;
import java.util.List;

/**
 * 带选项的题（单选、多选）
 */
public abstract class QuestionChoose extends QuestionDetail {

	protected List<ChooseItem> chooses = new ArrayList<ChooseItem>();

	public QuestionChoose(Question question) {
		super(question);
	}

	public List<ChooseItem> getChooses() {
		return chooses;
	}
}
