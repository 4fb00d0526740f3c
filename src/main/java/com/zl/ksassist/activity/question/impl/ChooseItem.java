package com.zl.ksassist.activity.question.impl;

import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Base64;

import com.zl.ksassist.MainApplication;
import com.zl.ksassist.blowfish.BlowFish;
import com.zl.ksassist.util.EmotionUtil;

import java.io.UnsupportedEncodingException;

/**
 * One option of a choice question: the key shown beside it, its text, and whether the user has
 * picked it.
 */
public class ChooseItem {
	
	private String key;
	private String value;
	private boolean isSelected = false;
	/**
	 * @return the key
	 */
	public String getKey() {
		return key;
	}
	/**
	 * @param key the key to set
	 */
	public void setKey(String key) {
		this.key = key;
	}
	
	/**
	 * The rich text is rebuilt from the stored string on every call.
	 */
	public SpannableStringBuilder getValue() {
		return EmotionUtil.createRichText(value);
	}
	
	/**
	 * @param value the value to set
	 */
	public void setValue(String value) {
		// Null becomes "" so neither path below has to handle null.
		if (TextUtils.isEmpty(value)) {
			value = "";
		}
		if (MainApplication.getInstance().isNewDb()) {
			// The text is stored as given, after a round trip through the platform default
			// charset.
			this.value = new String(value.getBytes());
		} else {
			// old databases store the text Base64-encoded and Blowfish-encrypted in GBK
			byte[] encBytes = Base64.decode(value, Base64.DEFAULT);
	        byte[] decBytes = new byte[encBytes.length];
	        BlowFish.instance.decrypt(encBytes, encBytes.length, decBytes);
	        try {
				// If GBK is unsupported, value still holds the Base64 input, and that is what gets
				// stored.
				value = new String(decBytes,"GBK");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			this.value = value;
		}
		
	}
	/**
	 * @return the isSelected
	 */
	public boolean isSelected() {
		return isSelected;
	}
	/**
	 * @param isSelected the isSelected to set
	 */
	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
	
	
}
