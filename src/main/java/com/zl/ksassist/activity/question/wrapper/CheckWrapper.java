/*
 * Binds one ChooseItem to an inflated checkbox row. The constructor copies the key, the rich
 * value, the text size and the colour into the row's views, and mirrors the item's selection onto
 * the box and the row. Each row click toggles all three together, and release drops the view and
 * item references once the row is discarded.
 */
package com.zl.ksassist.activity.question.wrapper;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zl.ksassist.MainApplication;
import com.zl.ksassist.R;
import com.zl.ksassist.activity.question.impl.ChooseItem;

public class CheckWrapper implements View.OnClickListener{

	private TextView tvKey;
	private CheckBox check;
	private TextView tvValue;
	
	private ChooseItem choose;
	private int textColor = MainApplication.getTextColor();
	
	public CheckWrapper(View view,ChooseItem choose,int ts,Context context) {
		this.choose = choose;
		
		tvKey = (TextView) view.findViewById(R.id.tv_key);
		check = (CheckBox) view.findViewById(R.id.check);
		tvValue = (TextView) view.findViewById(R.id.tv_value);
		
		tvKey.setText(choose.getKey());
		tvValue.setMovementMethod(LinkMovementMethod.getInstance());
		tvValue.setText(choose.getValue());
		
		// A ts of 0 keeps the layout's own size; any other value is applied as a size in pixels.
		if (ts != 0) {
			tvKey.setTextSize(TypedValue.COMPLEX_UNIT_PX, ts);
			tvValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, ts);
		}
		
		tvKey.setTextColor(textColor);
		tvValue.setTextColor(textColor);
		
		// The row's selected state and the box both start from the item, so a selection made
		// earlier shows again when the row is rebuilt.
		view.setSelected(choose.isSelected());
		check.setChecked(choose.isSelected());
		
		view.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The new state comes from the box, not the item. The item, the box and the row are set
		// together, so they stay equal.
		boolean select = ! check.isChecked();
		choose.setSelected(select);
		check.setChecked(select);
		v.setSelected(select);
	}

	public void release(){
		tvKey = null;
		check = null;
		tvValue = null;
		choose = null;
	}
	
}
