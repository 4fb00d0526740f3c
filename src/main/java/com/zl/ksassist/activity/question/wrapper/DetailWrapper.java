/*
 * Builds and drives the UI for one question detail inside a given view: the description, the
 * prompt, an answer pane and input rows chosen by the detail's concrete type. The constructor
 * fills the views, calls updateContent to add the rows, and may reveal a stored answer at once.
 * The answer button, or for radio questions a row click forwarded by RadioWrapper, runs doClick.
 * doClick reads the typed input into the detail, grades it, records it through HistoryTable,
 * updates the user status and broadcasts the result. doAnswer grades and records without touching
 * views, and release frees the row wrappers.
 */
package com.zl.ksassist.activity.question.wrapper;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zl.ksassist.MainApplication;
import com.zl.ksassist.R;
import com.zl.ksassist.activity.question.QuestionDetail;
import com.zl.ksassist.activity.question.impl.ChooseItem;
import com.zl.ksassist.activity.question.impl.QuestionBlank;
import com.zl.ksassist.activity.question.impl.QuestionCheck;
import com.zl.ksassist.activity.question.impl.QuestionRadio;
import com.zl.ksassist.activity.question.impl.QuestionText;
import com.zl.ksassist.db.HistoryTable;
import com.zl.ksassist.util.EmotionUtil;

import java.util.ArrayList;
import java.util.List;

public class DetailWrapper implements View.OnClickListener{
	
	private TextView tvDetailDesc;
	private TextView tvDetailPrompt;
	private Button btnAnswer;
	private LinearLayout lineContent;
	private TextView tvAnswer;
	
	/**
	 * Set only for radio questions, and shared by every RadioWrapper built in updateContent;
	 * checkWrappers below is likewise set only for multiple-choice questions.
	 */
	private RadioGrouper grouper = null;
	private List<CheckWrapper> checkWrappers;
	
	private Context context;
	private int ts;
	private int textColor = MainApplication.getTextColor();
	
	private boolean isNightOn;
	
	private boolean showAnswer;
	
	private QuestionDetail detail;
	private ScrollView scroll;
	/**
	 * Screen mark compared against "Question", "KsTest" and "fexam" to decide when the answer pane
	 * and the prompt may be shown.
	 */
	private String mark;
	
	/**
	 * A descMode of -1 hides the description, and 0 asks the detail for its description with 0.
	 * Any positive value asks with the question number and, for the plain-text fallback, prefixes
	 * that number through detail_no. ts is a text size in pixels, with 0 meaning the layout
	 * default.
	 */
	public DetailWrapper(String mark,View view,QuestionDetail detail,Context context,int descMode,ScrollView scroll,int ts,boolean isNightOn,boolean showAnswer) {
		this.showAnswer = showAnswer;
		this.isNightOn = isNightOn;
		this.ts = ts;
		this.scroll = scroll;
		this.context = context;
		this.detail = detail;
		this.mark = mark;
		
		tvDetailDesc = (TextView) view.findViewById(R.id.tv_detail_desc);
		if (ts != 0) {
			tvDetailDesc.setTextSize(TypedValue.COMPLEX_UNIT_PX, ts);
		}
		tvDetailDesc.setTextColor(textColor);
		if (descMode == -1) {
			tvDetailDesc.setVisibility(View.GONE);
		}else{
			tvDetailDesc.setVisibility(View.VISIBLE);
			tvDetailDesc.setMovementMethod(LinkMovementMethod.getInstance());
			if (descMode == 0) {
				SpannableStringBuilder ssb = detail.getQuestionDetailDesc(context, descMode);
				if (ssb==null) {
					if (!TextUtils.isEmpty(detail.getQuestionDetailDesc(context, descMode))) {
						tvDetailDesc.setText(detail.getQuestionDetailDesc(context, descMode).toString());
					}
				}else{
					tvDetailDesc.setText(ssb);
				}
			} else if (descMode > 0) {
				int descNo = detail.getQuestionNo();
				SpannableStringBuilder ssb = detail.getQuestionDetailDesc(context, descNo);
				if (ssb == null) {
					if (!TextUtils.isEmpty(detail.getQuestionDetailDesc(context, descNo))) {
						tvDetailDesc.setText(context.getString(R.string.detail_no, descNo,detail.getQuestionDetailDesc(context, descNo).toString()));
					} 
				}else{
					tvDetailDesc.setText(ssb);
				}
			}
		}
		
		
		
		tvDetailPrompt = (TextView) view.findViewById(R.id.tv_detail_prompt);
		tvDetailPrompt.setMovementMethod(LinkMovementMethod.getInstance());
		
		if (ts != 0) {
			tvDetailPrompt.setTextSize(TypedValue.COMPLEX_UNIT_PX, ts);
		}
		tvDetailPrompt.setTextColor(textColor);
		
		// The prompt's background drawable is drawn at alpha 100 of 255; the layout must give the
		// view a background, or this call throws.
		tvDetailPrompt.getBackground().setAlpha(100);
		
		tvDetailPrompt.setText(detail.getQuestionDetailPrompt());
		btnAnswer = (Button) view.findViewById(R.id.btn_answer);
		btnAnswer.setOnClickListener(this);
		lineContent = (LinearLayout) view.findViewById(R.id.line_content);
		tvAnswer = (TextView) view.findViewById(R.id.tv_answer);
		
		tvAnswer.setMovementMethod(LinkMovementMethod.getInstance());
		
		if (ts != 0) {
			tvAnswer.setTextSize(TypedValue.COMPLEX_UNIT_PX, ts);
		}
		
		tvAnswer.getBackground().setAlpha(100);
		
		// Radio questions have no answer button: a RadioWrapper forwards its row click to this
		// object's onClick, so picking an option answers it.
		if (detail instanceof QuestionRadio) {
			btnAnswer.setVisibility(View.GONE);
		} else {
			btnAnswer.setVisibility(View.VISIBLE);
		}
		
		
		// The rows must exist before the reveal below, which for text questions reads the edit box
		// at child 0 of lineContent.
		updateContent();
		
		// The pane opens only if a stored answer exists. Without showAnswer,
		// it also needs a mark other than Question/KsTest and a user status other than "0".
		// Otherwise it stays hidden until the user answers.
		if ((!"Question".equalsIgnoreCase(mark) && !"KsTest".equalsIgnoreCase(mark) || showAnswer)
				&& (!"0".equalsIgnoreCase(detail.getUserStatus()) || showAnswer)
				&& !TextUtils.isEmpty(detail.getQuestionAnswer())) {
			tvAnswer.setVisibility(View.VISIBLE);
			// In compare mode the pane shows the user's answer, the stored key and a verdict,
			// while showAnswer shows only the key. A right answer is black, or content_color at
			// night, and a wrong one is heavy_red.
			if (detail.getQuestion().isAnswerCompare() && !showAnswer) {
				boolean isRight = detail.isAnswerRight();
				
				tvAnswer.setText( EmotionUtil.createRichText( context.getString(R.string.answer, detail.calculateAnswer(), detail.getQuestionAnswer(), context.getString(isRight?R.string.answer_right:R.string.answer_wrong))) );
				if (isRight) {
					tvAnswer.setTextColor(context.getResources().getColor(android.R.color.black));
					if (isNightOn) {
						tvAnswer.setTextColor(context.getResources().getColor(R.color.content_color));
					}
				} else {
					tvAnswer.setTextColor(context.getResources().getColor(R.color.heavy_red));
				}
			} else {
				// Only text questions refill their input: the saved user answer goes back into the
				// edit box, which must be the first child of the first row's root layout. A row of
				// another shape makes a cast fail, which is caught and printed.
				if (detail instanceof QuestionText) {
					try {
						LinearLayout linearQ = (LinearLayout) lineContent.getChildAt(0);
						EditText etQ = (EditText) linearQ.getChildAt(0);
						if (!TextUtils.isEmpty(detail.calculateAnswer())) {
							etQ.setText(detail.calculateAnswer());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				tvAnswer.setText( EmotionUtil.createRichText(context.getString(R.string.answer_only, detail.getQuestionAnswer())) );
			}
			
			
			if (!TextUtils.isEmpty(detail.getQuestionDetailPrompt())) {
				tvDetailPrompt.setVisibility(View.VISIBLE);
			}
			if (scroll != null) {
				scroll.fullScroll(ScrollView.FOCUS_DOWN);
			}
		}
		
		
	}

	/**
	 * Adds the input rows to lineContent in the order doClick later reads them. Radio and
	 * multiple-choice questions get one row per option, using the night layouts when isNightOn; a
	 * text question gets one edit box and a blank question gets getBlankCount boxes. Each row
	 * takes full width with the vertical margin on top. Other detail types get no rows.
	 */
	private void updateContent() {
		if (detail instanceof QuestionRadio) {
			grouper = new RadioGrouper();
			List<ChooseItem> items = ((QuestionRadio)detail).getChooses();
			for (int i = 0; i < items.size(); i++) {
				// Inflating with a null parent drops the layout root's own params, so the param
				// built below alone decides width and margin.
				View v = LayoutInflater.from(context).inflate(isNightOn?R.layout.item_radio_night:R.layout.item_radio, null);
				
				v.getBackground().setAlpha(100);
				
				LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
				param.topMargin = context.getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin);
				lineContent.addView(v, param);
				// The wrapper joins the shared group list here; the list must hold every option
				// before any click, since a selection walks the whole list.
				grouper.getRadios().add(new RadioWrapper(v, items.get(i), grouper, this,ts,context));
			}
		} else if (detail instanceof QuestionCheck) {
			checkWrappers = new ArrayList<CheckWrapper>();
			List<ChooseItem> items = ((QuestionCheck)detail).getChooses();
			for (int i = 0; i < items.size(); i++) {
				View v = LayoutInflater.from(context).inflate(isNightOn?R.layout.item_check_night:R.layout.item_check, null);
				
				v.getBackground().setAlpha(100);
				
				LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
				param.topMargin = context.getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin);
				lineContent.addView(v, param);
				
				checkWrappers.add(new CheckWrapper(v, items.get(i),ts,context));
			}
		} else if (detail instanceof QuestionText) {
			View v = LayoutInflater.from(context).inflate(R.layout.item_text, null);
			
			v.getBackground().setAlpha(100);
			
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			param.topMargin = context.getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin);
			
			EditText editText = (EditText) v.findViewById(R.id.et_blank);
			
			if (ts != 0) {
				editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ts);
			}
			editText.setTextColor(textColor);
			
			if (isNightOn) {
				editText.setTextColor(context.getResources().getColor(R.color.content_color));
			}
			
			lineContent.addView(v, param);
		} else if (detail instanceof QuestionBlank) {
			// A count of 0 adds no boxes, so the join in doClick yields an empty string.
			int count = ((QuestionBlank)detail).getBlankCount();
			for (int i = 0; i < count; i++) {
				View v = LayoutInflater.from(context).inflate(R.layout.item_blank, null);
				v.getBackground().setAlpha(100);
				
				EditText editText = (EditText) v.findViewById(R.id.et_blank);
				
				if (ts != 0) {
					editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ts);
				}
				
				editText.setTextColor(textColor);
				
				if (isNightOn) {
					editText.setTextColor(context.getResources().getColor(R.color.content_color));
				}
				
				LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
				param.topMargin = context.getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin);
				lineContent.addView(v, param);
				
				TextView tvTip = (TextView) v.findViewById(R.id.tv_tip);
				// The tip is numbered from 1: the first box, i = 0, passes 1 to blank_tip.
				tvTip.setText(context.getString(R.string.blank_tip, i+1));
				
				if (ts != 0) {
					tvTip.setTextSize(TypedValue.COMPLEX_UNIT_PX, ts);
				}
				
				tvTip.setTextColor(textColor);
				
				if (isNightOn) {
					tvTip.setTextColor(context.getResources().getColor(R.color.content_color));
				}
				
			}
		}
	}

	@Override
	public void onClick(View v) {
		doClick();
	}

	/**
	 * Copies the typed input into the detail, then grades and records it. The pane is not opened
	 * when mark is "fexam", though its text is still set.
	 */
	private void doClick() {
		if (!"fexam".equals(mark)) {
			tvAnswer.setVisibility(View.VISIBLE);
		}
		if (detail instanceof QuestionText) {
			try {
				LinearLayout linearQ = (LinearLayout) lineContent.getChildAt(0);
				EditText etQ = (EditText) linearQ.getChildAt(0);
				// The trimmed text of the box becomes the user answer; a missing or differently
				// shaped row is caught and leaves the previous answer in place.
				detail.setUserAnswer(etQ.getText().toString().trim());
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (detail instanceof QuestionBlank) {
			// The boxes are joined in order with single spaces, as getQuestionAnswer() joins the key.
			String typed = "";
			for (int i = 0; i < lineContent.getChildCount(); i++) {
				// Example: boxes "a", " b " and "" give "a", then "a b", then "a b ", which is
				// trimmed to "a b". Each box is found by et_blank inside child i.
				typed += (i > 0 ? " " : "") + ((EditText) lineContent.getChildAt(i).findViewById(R.id.et_blank)).getText().toString().trim();
			}
			detail.setUserAnswer(typed.trim());
		}
		
		String ans = detail.calculateAnswer();
		// An empty result or the no-selection placeholder ends the call before anything is
		// recorded. Text questions are the exception and go on to record even an empty answer.
		if (TextUtils.isEmpty(ans) || "未选择".equals(ans)) {
			if (detail instanceof QuestionText) {
				
			} else {
				return;
			}
		}
		// With no stored key the pane is hidden again, but grading, recording and the status
		// change below still run.
		if (TextUtils.isEmpty(detail.getQuestionAnswer())) {
			tvAnswer.setVisibility(View.GONE);
		}
		if (detail.getQuestion().isAnswerCompare()) {
			boolean isRight = detail.isAnswerRight();
			tvAnswer.setText(EmotionUtil.createRichText( context.getString(R.string.answer, detail.calculateAnswer(), detail.getQuestionAnswer(), context.getString(isRight?R.string.answer_right:R.string.answer_wrong))));
			if (isRight) {
				tvAnswer.setTextColor(context.getResources().getColor(android.R.color.black));
				if (isNightOn) {
					tvAnswer.setTextColor(context.getResources().getColor(R.color.content_color));
				}
			} else {
				tvAnswer.setTextColor(context.getResources().getColor(R.color.heavy_red));
			}
			
			// The history status codes are 3 for right, 2 for wrong and 1 for answered without
			// comparison. The record is keyed by the question's first detail id and the question
			// id, whichever detail this wrapper shows.
			HistoryTable.instance.answer(MainApplication.getDb(), detail.getQuestion().getDetails().get(0).getQuestionDeatilId(), detail.isAnswerRight()?3:2, detail.getQuestion().getQuestionId(),detail.calculateAnswer());
			detail.setUserStatus(isRight?"3":"2");
			
			// The broadcast carries this detail's own id, the user's answer, the stored key and
			// the verdict; it is sent only in compare mode.
			Intent data = new Intent("com.detailwrapper.result");
			data.putExtra("queId", detail.getQuestionDeatilId());
			data.putExtra("ans", detail.calculateAnswer());
			data.putExtra("qa", detail.getQuestionAnswer());
			data.putExtra("ret", isRight);
			context.sendBroadcast(data);
			
		} else {
			tvAnswer.setText( EmotionUtil.createRichText(context.getString(R.string.answer_only, detail.getQuestionAnswer())));
			
			HistoryTable.instance.answer(MainApplication.getDb(), detail.getQuestion().getDetails().get(0).getQuestionDeatilId(), 1, detail.getQuestion().getQuestionId(),detail.calculateAnswer());
			detail.setUserStatus("1");
		}
		// The prompt and the scroll follow only when a stored key exists, and the prompt stays
		// hidden under "fexam".
		if (!TextUtils.isEmpty(detail.getQuestionAnswer())) {
			if (!"fexam".equals(mark)) {
				if (!TextUtils.isEmpty(detail.getQuestionDetailPrompt())) {
					tvDetailPrompt.setVisibility(View.VISIBLE);
				}
			}
			
			if (scroll != null) {
				scroll.fullScroll(ScrollView.FOCUS_DOWN);
			}
		}
	}
	
	/**
	 * Grades and records the current answer without touching any view, using the same status codes
	 * as doClick. Unlike doClick, an empty answer ends the call for every type, text included, and
	 * the compare-mode broadcast also sets fn to true. No edit box is read here, so text and blank
	 * answers must already be set on the detail.
	 */
	public void doAnswer(){
		String ans = detail.calculateAnswer();
		if (TextUtils.isEmpty(ans) || "未选择".equals(ans)) {
			return;
		}
		if (detail.getQuestion().isAnswerCompare()) {
			boolean isRight = detail.isAnswerRight();
			HistoryTable.instance.answer(MainApplication.getDb(), detail.getQuestion().getDetails().get(0).getQuestionDeatilId(), detail.isAnswerRight()?3:2, detail.getQuestion().getQuestionId(),ans);
			detail.setUserStatus(isRight?"3":"2");
			
			Intent data = new Intent("com.detailwrapper.result");
			data.putExtra("queId", detail.getQuestionDeatilId());
			data.putExtra("ans", ans);
			data.putExtra("qa", detail.getQuestionAnswer());
			data.putExtra("ret", isRight);
			data.putExtra("fn", true);
			context.sendBroadcast(data);
			
		} else {
			HistoryTable.instance.answer(MainApplication.getDb(), detail.getQuestion().getDetails().get(0).getQuestionDeatilId(), 1, detail.getQuestion().getQuestionId(),ans);
			detail.setUserStatus("1");
		}
		
	}

	/**
	 * Frees the option wrappers built by updateContent; both fields are nulled, so a second call
	 * does nothing. The views and the detail stay referenced.
	 */
	public void release(){
		if (grouper != null) {
			grouper.release();
			grouper = null;
		}
		if (checkWrappers != null) {
			for (int i = 0; i < checkWrappers.size(); i++) {
				checkWrappers.get(i).release();
			}
			checkWrappers.clear();
			checkWrappers = null;
		}
	}
	
}
