/*
 * Fill-in-the-blank sub-question whose number of input boxes comes from the answer text.
 */
package com.zl.ksassist.activity.question.impl;

import android.text.TextUtils;

import com.zl.ksassist.activity.question.Question;
import com.zl.ksassist.activity.question.QuestionDetail;

/**
 * 填空题：答案中各空以 |#| 分隔，每空一个输入框；作答为各空以空格连接
 */
public class QuestionBlank extends QuestionDetail {

	private int blankCount = 1;

	public QuestionBlank(Question question) {
		super(question);
	}

	@Override
	public void setQuestionAnswer(String questionAnswer) {
		super.setQuestionAnswer(questionAnswer);
		// The -1 limit keeps trailing empty parts, so "a|#||#|" counts three blanks. A null or
		// empty answer keeps one box.
		blankCount = TextUtils.isEmpty(questionAnswer) ? 1 : questionAnswer.split("\\|#\\|", -1).length;
	}

	public int getBlankCount() {
		return blankCount;
	}

	@Override
	public String calculateAnswer() {
		// Returns an empty string instead of null when nothing was entered.
		return TextUtils.isEmpty(getUserAnswer()) ? "" : getUserAnswer();
	}
}
