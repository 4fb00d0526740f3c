package com.zl.ksassist.activity.question.card;

import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Base64;

import com.zl.ksassist.MainApplication;
import com.zl.ksassist.blowfish.BlowFish;
import com.zl.ksassist.util.EmotionUtil;

import java.io.UnsupportedEncodingException;

/**
 * One answer-card row: question number, ids, answer state and stored question text.
 */
public class CardEntity {

	public enum STATUS {
		RIGHT, WRONG, NOANSWER
	}

	/**
	 * 题目号
	 */
	private int questionNo;
	/**
	 * 栏目id
	 */
	private int categoryId;
	/**
	 * id
	 */
	private int medicalId;
	/**
	 * 题目状态，正确，错误，没做
	 */
	private STATUS status;
	/**
	 * 题目描述
	 */
	private String queText;

	/**
	 * @return the questionNo
	 */
	public int getQuestionNo() {
		return questionNo;
	}

	/**
	 * @param questionNo
	 *            the questionNo to set
	 */
	public void setQuestionNo(int questionNo) {
		this.questionNo = questionNo;
	}

	/**
	 * @return the categoryId
	 */
	public int getCategoryId() {
		return categoryId;
	}

	/**
	 * @param categoryId
	 *            the categoryId to set
	 */
	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	/**
	 * @return the medicalId
	 */
	public int getMedicalId() {
		return medicalId;
	}

	/**
	 * @param medicalId
	 *            the medicalId to set
	 */
	public void setMedicalId(int medicalId) {
		this.medicalId = medicalId;
	}

	/**
	 * @return the status
	 */
	public STATUS getStatus() {
		return status;
	}

	/**
	 * @param status
	 *            the status to set
	 */
	public void setStatus(STATUS status) {
		this.status = status;
	}

	/**
	 * @return the queText
	 */
	public SpannableStringBuilder getQueText() {
        // Null or empty text gives an empty builder, so this never returns null.
        if(TextUtils.isEmpty(queText))
            return new SpannableStringBuilder("");
		try {
			// New databases store plain text. Old ones store Base64 of BlowFish-encrypted GBK
			// bytes, decrypted into a buffer of equal length.
			if (MainApplication.getInstance().isNewDb()) {
				return EmotionUtil.createRichText(new String(new String(queText.getBytes())));
			} else {
				byte[] queByte = Base64.decode(queText, Base64.DEFAULT);
				byte[] decBytes = new byte[queByte.length];
				BlowFish.instance.decrypt(queByte, queByte.length, decBytes);
				return EmotionUtil.createRichText(new String(decBytes, "GBK"));
			}
		} catch (UnsupportedEncodingException e) {
			// A missing charset gives empty text instead of an exception.
			e.printStackTrace();
            return new SpannableStringBuilder("");
		}
	}

    /**
     * Stored as given. Decoding happens on every getQueText call.
     */
    public void setQueText(String ques){
        this.queText = ques;
    }

}
