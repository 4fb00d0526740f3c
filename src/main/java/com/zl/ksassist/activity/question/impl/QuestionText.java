/*
 * Holds a free-text question whose answer is the user's own text, re-encoded through the platform
 * default charset, or empty when nothing was typed; on an exception the raw text is returned.
 */
package com.zl.ksassist.activity.question.impl;

import android.text.TextUtils;

import com.zl.ksassist.activity.question.Question;
import com.zl.ksassist.activity.question.QuestionDetail;

public class QuestionText extends QuestionDetail{

	private String text;
	
	public QuestionText(Question question) {
		super(question);
	}

	

	@Override
	public String calculateAnswer() {
		if (TextUtils.isEmpty(getUserAnswer())) {
			return "";
		}
		try {
			return new String(getUserAnswer().getBytes());
		} catch (Exception e) {
			e.printStackTrace();
			return getUserAnswer();
		}
	}



}
