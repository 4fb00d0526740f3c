/*
 * Holds one question group: the shared stem, type, category and numbering, plus the mutable list
 * of sub-questions. The static multiQuestion groups type numbers, and isAnswerCompare decides from
 * this object's type whether answers are checked. Types 23 to 26 and 28 are both grouped and not
 * compared. The stem is decoded when it is read, not when it is set, so the stored field always
 * keeps the raw text.
 */
package com.zl.ksassist.activity.question;

import android.text.TextUtils;
import android.util.Base64;

import com.zl.ksassist.MainApplication;
import com.zl.ksassist.blowfish.BlowFish;

import java.util.ArrayList;
import java.util.List;

/**
 * 一道题（一个题组）：公共题干 + 若干小题（QuestionDetail）。
 * 从题库读出时 questionId 是 tCateList.CateListId（题组 id），从考试 XML 读出时是 queId。
 */
public class Question {
	private int questionId;
	private int categoryId;
	private int questionType;
	private String questionDesc;
	private int questionNo;
	private String questionTypeName;
	/**
	 * Created once and never replaced, so callers add sub-questions straight into the list that
	 * getDetails returns.
	 */
	private final List<QuestionDetail> details = new ArrayList<QuestionDetail>();

	/**
	 * 题组题型：同一个 tCateList 题干下有多道 tQue 小题
	 * （与 QuestionTable.getPointQuestionIds 中按题组展开的题型相同）。
	 */
	public static boolean multiQuestion(int type) {
		// Any type not listed, such as 1, gives false.
		switch (type) {
		case 3:
		case 4:
		case 7:
		case 23:
		case 24:
		case 25:
		case 26:
		case 28:
		case 29:
			return true;
		default:
			return false;
		}
	}

	/**
	 * 是否判对错：主观的文字题（QuestionText：15、16、23～26、28）只显示答案、记为"已做"（状态 1），
	 * 其余题型（单选、多选、填空等）判对错（状态 3/2）并计入考试得分。
	 */
	public boolean isAnswerCompare() {
		// For example, type 16 gives false and type 4 gives true.
		switch (questionType) {
		case 15:
		case 16:
		case 23:
		case 24:
		case 25:
		case 26:
		case 28:
			return false;
		default:
			return true;
		}
	}

	public int getQuestionId() {
		return questionId;
	}

	public void setQuestionId(int questionId) {
		this.questionId = questionId;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	public int getQuestionType() {
		return questionType;
	}

	public void setQuestionType(int questionType) {
		this.questionType = questionType;
	}

	/**
	 * 公共题干。与小题文字一样：新版题库为明文；旧版为 Base64(Blowfish(GBK))，
	 * 解不开时返回原文。
	 */
	public String getQuestionDesc() {
		// Empty text and new-format databases skip decoding and return the stored value as it is.
		if (TextUtils.isEmpty(questionDesc) || MainApplication.getInstance().isNewDb()) {
			return questionDesc;
		}
		try {
			byte[] enc = Base64.decode(questionDesc, Base64.DEFAULT);
			// The output buffer is sized to the Base64-decoded length, and all of it is turned
			// into the GBK string.
			byte[] dec = new byte[enc.length];
			BlowFish.instance.decrypt(enc, enc.length, dec);
			return new String(dec, "GBK");
		} catch (Exception e) {
			e.printStackTrace();
			return questionDesc;
		}
	}

	public void setQuestionDesc(String questionDesc) {
		this.questionDesc = questionDesc;
	}

	public int getQuestionNo() {
		return questionNo;
	}

	public void setQuestionNo(int questionNo) {
		this.questionNo = questionNo;
	}

	public String getQuestionTypeName() {
		return questionTypeName;
	}

	public void setQuestionTypeName(String questionTypeName) {
		this.questionTypeName = questionTypeName;
	}

	/** 小题列表，创建时即有，可修改 */
	public List<QuestionDetail> getDetails() {
		return details;
	}
}
