/*
 * Holds one detail of a question: its text, prompt and answer, plus the user's status, answer,
 * time, note and favourite. The right answer is left to subclasses through calculateAnswer. The
 * description is kept as loaded and turned into rich text only when asked for. With isNewDb it is
 * used as plain text; otherwise it is Base64-decoded, run through BlowFish.instance.decrypt and
 * read as GBK.
 */
package com.zl.ksassist.activity.question;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.zl.ksassist.MainApplication;
import com.zl.ksassist.R;
import com.zl.ksassist.blowfish.BlowFish;
import com.zl.ksassist.util.EmotionUtil;

import java.io.UnsupportedEncodingException;

public abstract class QuestionDetail {
	private Question question;
	private int questionNo;
	private int questionDeatilId;
	private String questionDetailDesc;
	private String questionDetailPrompt;
	private String questionAnswer;
	private String userStatus;
	private String userAnswer;
	private String userTime;
	private String userNote;
	private String userFav;

	/**
	 * Links the detail back to the question that owns it.
	 */
	public QuestionDetail(Question question) {
		this.question = question;
	}

	public int getQuestionDeatilId() {
		return questionDeatilId;
	}

	public int getQuestionNo() {
		return questionNo;
	}

	public void setQuestionNo(int questionNo) {
		this.questionNo = questionNo;
	}

	public void setQuestionDeatilId(int questionDeatilId) {
		this.questionDeatilId = questionDeatilId;
	}

	public String getQuestionDetailDesc() {
		return questionDetailDesc;
	}

	/**
	 * Returns null for an empty description or when conversion throws. detailNo -1 and 0 give the
	 * text alone; any other value formats detail_no with that number and the text, e.g. 2 and the
	 * text.
	 */
	public SpannableStringBuilder getQuestionDetailDesc(Context context,
			int detailNo) {
		if (TextUtils.isEmpty(questionDetailDesc)) {
			return null;
		}
		if (MainApplication.getInstance().isNewDb()) {
			try {
				String content;
				if (detailNo == -1) {
					// new String(getBytes()) encodes and decodes with the platform default
					// charset, which gives back the same text for characters that charset can
					// encode.
					content = new String(new String(
							questionDetailDesc.getBytes()));
					Log.d("test", "content:" + content);
				} else if (detailNo == 0) {
					Log.i(getClass().getName(), "One ");
					content = new String(questionDetailDesc.getBytes());
				} else {
					Log.i(getClass().getName(), "One one ");
					content = context.getString(R.string.detail_no, detailNo,
							new String(questionDetailDesc.getBytes()));
				}
				Log.i(getClass().getName(), "One one one");
				return EmotionUtil.createRichText(content);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// Old databases store the description as Base64 text; the decoded bytes go through
			// decrypt into a buffer of the same length before GBK decoding.
			byte[] encBytes = questionDetailDesc.getBytes();
			encBytes = Base64.decode(encBytes, Base64.DEFAULT);
			byte[] decBytes = new byte[encBytes.length];
			BlowFish.instance.decrypt(encBytes, encBytes.length, decBytes);
			try {
				String content;
				if (detailNo == -1) {
					content = new String(decBytes, "GBK");
					Log.d("test", "content:" + content);
				} else if (detailNo == 0) {
					content = new String(decBytes, "GBK");
				} else {
					content = context.getString(R.string.detail_no, detailNo,
							new String(decBytes, "GBK"));
				}
				return EmotionUtil.createRichText(content);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public void setQuestionDetailDesc(String questionDetailDesc) {
		this.questionDetailDesc = questionDetailDesc;
	}

	/**
	 * Returns null when empty; if the conversion throws, rich text is built from the raw string
	 * instead.
	 */
	public SpannableStringBuilder getQuestionDetailPrompt() {
		if (TextUtils.isEmpty(questionDetailPrompt)) {
			return null;
		}
		try {
			return EmotionUtil.createRichText(new String(questionDetailPrompt
					.getBytes()));
		} catch (Exception e) {
			e.printStackTrace();
			return EmotionUtil.createRichText(questionDetailPrompt);
		}
	}

	public void setQuestionDetailPrompt(String questionDetailPrompt) {
		this.questionDetailPrompt = questionDetailPrompt;
	}

	/**
	 * Returns "" when empty; otherwise each "|#|" separator becomes a space, e.g. "A|#|C" becomes
	 * "A C".
	 */
	public String getQuestionAnswer() {
		if (TextUtils.isEmpty(questionAnswer)) {
			return "";
		}
		try {
			return new String(questionAnswer.getBytes()).replace("|#|", " ");
		} catch (Exception e) {
			e.printStackTrace();
			return questionAnswer;
		}
	}

	public void setQuestionAnswer(String questionAnswer) {
		this.questionAnswer = questionAnswer;
	}

	/**
	 * False when no answer is stored; otherwise the trimmed answer must equal calculateAnswer
	 * ignoring case, so "a c" matches "A C". calculateAnswer must therefore use single spaces
	 * where the stored answer has "|#|".
	 */
	public boolean isAnswerRight() {
		if (TextUtils.isEmpty(this.getQuestionAnswer())) {
			return false;
		}
		return this.getQuestionAnswer().trim()
				.equalsIgnoreCase(calculateAnswer());
	}

	/**
	 * Subclasses build the answer string that isAnswerRight compares with the stored answer.
	 */
	public abstract String calculateAnswer();

	public Question getQuestion() {
		return question;
	}

	public void setQuestion(Question question) {
		this.question = question;
	}

	public String getUserStatus() {
		return userStatus;
	}

	public void setUserStatus(String userStatus) {
		this.userStatus = userStatus;
	}

	public String getUserAnswer() {
		return userAnswer;
	}

	public void setUserAnswer(String userAnswer) {
		this.userAnswer = userAnswer;
	}

	public String getUserTime() {
		return userTime;
	}

	public void setUserTime(String userTime) {
		this.userTime = userTime;
	}

	public String getUserNote() {
		return userNote;
	}

	public void setUserNote(String userNote) {
		this.userNote = userNote;
	}

	public String getUserFav() {
		return userFav;
	}

	public void setUserFav(String userFav) {
		this.userFav = userFav;
	}

}
