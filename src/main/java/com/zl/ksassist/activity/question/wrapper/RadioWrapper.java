/*
 * Binds one ChooseItem to a radio row inside a RadioGrouper, whose list holds every wrapper of the
 * same question. A row click selects this wrapper, clears all the others through the group, then
 * forwards the click to the listener given at construction. DetailWrapper passes itself as that
 * listener, so choosing an option also grades it. select and unSelect keep the item, the button
 * and the row in step.
 */
package com.zl.ksassist.activity.question.wrapper;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zl.ksassist.MainApplication;
import com.zl.ksassist.R;
import com.zl.ksassist.activity.question.impl.ChooseItem;

public class RadioWrapper implements View.OnClickListener{

	private TextView tvKey;
	private RadioButton radio;
	private TextView tvValue;
	private View view;
	
	private RadioGrouper grouper;
	private ChooseItem choose;
	private View.OnClickListener click;
	private int textColor = MainApplication.getTextColor();
	
	public RadioWrapper(View view,ChooseItem choose,RadioGrouper grouper,View.OnClickListener click,int ts,Context context) {
		this.click = click;
		this.choose = choose;
		this.grouper = grouper;
		this.view = view;
		
		tvKey = (TextView) view.findViewById(R.id.tv_key);
		radio = (RadioButton) view.findViewById(R.id.radio);
		tvValue = (TextView) view.findViewById(R.id.tv_value);
		
		// A ts of 0 keeps the layout's size; otherwise it is applied in pixels to the key and the
		// value.
		if (ts != 0) {
			tvKey.setTextSize(TypedValue.COMPLEX_UNIT_PX, ts);
			tvValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, ts);
		}
		
		tvKey.setText(choose.getKey());
		
		tvValue.setText(choose.getValue());
		
		tvKey.setTextColor(textColor);
		tvValue.setTextColor(textColor);
		
		tvValue.setMovementMethod(LinkMovementMethod.getInstance());
		
		view.setSelected(choose.isSelected());
		radio.setChecked(choose.isSelected());
		
		view.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Walking the whole group leaves exactly one item selected.
		for (int i = 0; i < grouper.getRadios().size(); i++) {
			RadioWrapper item = grouper.getRadios().get(i);
			if (item != this) {
				item.unSelect();
			}else{
				item.select();
			}
		}
		// The listener runs after the group is updated, so it sees the new selection; with a null
		// listener the click only changes the selection.
		if (click != null) {
			click.onClick(v);
		}
	}

	private void select(){
		choose.setSelected(true);
		radio.setChecked(true);
		view.setSelected(true);
	}
	
	private void unSelect(){
		choose.setSelected(false);
		radio.setChecked(false);
		view.setSelected(false);
	}
	
	public void release(){
		tvKey = null;
		radio = null;
		tvValue = null;
		view = null;
		choose = null;
	}
	
}
