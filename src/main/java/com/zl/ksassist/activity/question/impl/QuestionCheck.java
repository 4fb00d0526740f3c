/*
 * Grades a multiple-choice question from the selection flags of the inherited chooses list.
 * Selected keys are joined in list order, and the stored answer is matched against both a spaced
 * and an unspaced join.
 */
package com.zl.ksassist.activity.question.impl;

import android.text.TextUtils;

import com.zl.ksassist.activity.question.Question;

public class QuestionCheck extends QuestionChoose{


	public QuestionCheck(Question question) {
		super(question);
	}


	@Override
	public String calculateAnswer() {
		String ans ="";
		for(int i=0;i<chooses.size();i++){
			if(chooses.get(i).isSelected()){
				String key = chooses.get(i).getKey();
				if(!TextUtils.isEmpty(ans)){
					ans+= " ";
				}
				ans+=key;
			}
		}
		if("".equals(ans)){
			return "未选择";
		}
		return ans;
	}
	
	public String calculateAnswerWithoutSpaces() {
		String ans ="";
		for(int i=0;i<chooses.size();i++){
			if(chooses.get(i).isSelected()){
				ans+= chooses.get(i).getKey();
			}
		}
		return ans;
	}
	
	
	@Override
	public boolean isAnswerRight() {
		if(TextUtils.isEmpty(getQuestionAnswer())){
			return false;
		}
		// Example: with A and C selected the two forms are "A C" and "AC"; a stored " ac " is
		// trimmed and matches the second, ignoring case.
		return getQuestionAnswer().trim().equalsIgnoreCase(calculateAnswer()) 
				|| getQuestionAnswer().trim().equalsIgnoreCase(calculateAnswerWithoutSpaces()) ;
	}
	
}
