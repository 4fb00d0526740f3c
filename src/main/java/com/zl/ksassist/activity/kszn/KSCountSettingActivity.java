/*
 * Lets the user set how many questions of each exam question type to draw. initData fills types
 * for the application's current exam type, then onCreate inflates one row per type showing its
 * name, its total and an editable count. Each edit writes the parsed number straight into that
 * row's QuestionTypeBean, so types holds the pending values until save. Pressing save runs doSave,
 * which writes every count to the question-type table, and then leaves through doBack. When no
 * types are found, a dialog sends the user to KSTypeSettingActivity to pick other chapters.
 */
package com.zl.ksassist.activity.kszn;

import SQLite3.Database;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zl.ksassist.MainApplication;
import com.zl.ksassist.R;
import com.zl.ksassist.activity.base.SecondaryBaseActivity;
import com.zl.ksassist.activity.question.QuestionTypeBean;
import com.zl.ksassist.db.DatabaseUtil;
import com.zl.ksassist.db.QuestionTable;

import java.util.ArrayList;
import java.util.List;

/**
 * 智能组卷设置
 */
public class KSCountSettingActivity extends SecondaryBaseActivity{

	private LinearLayout lineItems;
	private CategoryAdapter adapter;
	/**
	 * Shared list that initData fills and that the rows, the edit listeners and doSave all read.
	 * It starts empty, so a query that finds nothing leads to the chapter dialog.
	 */
	private List<QuestionTypeBean> types = new ArrayList<>();
	
	
	public static void actionLaunch(Activity activity) {
		activity.startActivity(new Intent(activity.getBaseContext(), KSCountSettingActivity.class));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_kscount);
		
		initTitleBar(getString(R.string.count_set));
		// Must run before the rows are built, because the loop below reads types.
		initData();
		findViewById(R.id.btn_save).setOnClickListener(this);
		lineItems = (LinearLayout) findViewById(R.id.line_item);
		
		if(types != null && types.size() > 0){
			
			for (int i = 0; i < types.size(); i++) {
				View view = LayoutInflater.from(getBaseContext()).inflate(R.layout.item_type, null);
				((TextView)view.findViewById(R.id.tv_name)).setText(types.get(i).getName());
				((TextView)view.findViewById(R.id.tv_count)).setText("共" + types.get(i).getTotal() + "题");
				final EditText number = (EditText) view.findViewById(R.id.et_number);
				number.setText(String.valueOf(types.get(i).getCount()));
				// The tag links the field to its bean, so the listener updates the right type
				// without capturing the loop index.
				number.setTag(types.get(i));
				
				number.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start, int before,
							int count) {
					}
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count,
							int after) {
					}
					@Override
					public void afterTextChanged(Editable s) {
						// Any text that is not an integer stores 20, including an emptied field.
						// For example, clearing "15" sets the count to 20 while the field stays
						// blank. Negative input such as "-3" parses and is kept.
						Integer value = 20;
						try {
							value = Integer.parseInt(s.toString());
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
						((QuestionTypeBean)number.getTag()).setCount(value);
					}
				});
				
				// Rows go straight into the LinearLayout rather than through an adapter, so every
				// type's view and listener exist at the same time.
				lineItems.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			}
		}else{
			showAlertDialog(getString(R.string.tip), "所选择章节没有相关考试题型题目，请重新选择章节！", ok);
		}
	}
	/**
	 * Opens the chapter settings screen so the user can choose other chapters; this screen stays
	 * underneath it.
	 */
	private DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			startActivity(new Intent(KSCountSettingActivity.this,KSTypeSettingActivity.class));
			dialog.dismiss();
		}
	};
	
	private void initData() {
		String examType = MainApplication.getInstance().getExamType();
		// getExamTypes appends the matching question types into types.
		QuestionTable.getExamTypes(examType, types);
		
	}

	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_save:
			doSave();
			// doSave runs first, so the counts are stored before the screen closes.
			doBack(false);
			break;

		default:
			break;
		}
		super.onClick(v);
	}

	private void doSave() {
		Database db = MainApplication.getDb();
		// The table name comes from DatabaseUtil.QueType(), and each bean fills the two %d slots.
		// For example, count 15 for id 3 gives "update ... set count = 15 where queTypeId = 3".
		String sql = "update " + DatabaseUtil.QueType()
					+ " set count = %d where queTypeId = %d";
		// Issues one update per type. A failed update is logged and the loop goes on with the
		// rest.
		for (int i = 0; i < types.size(); i++) {
			try {
				db.exec(String.format(sql, types.get(i).getCount(),types.get(i).getId()), null);
			} catch (SQLite3.Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * List adapter over types that uses the same row layout and edit rule as the rows built in
	 * onCreate.
	 */
	class CategoryAdapter extends BaseAdapter {
		
		public int getCount() {
			return types.size();
		}

		public QuestionTypeBean getItem(int position) {
			return types.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder = null;
			if(convertView == null){
				convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.item_type, null);
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.tv_name);
				holder.number = (EditText) convertView.findViewById(R.id.et_number);
				holder.count = (TextView) convertView.findViewById(R.id.tv_count);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.name.setText(getItem(position).getName());
			holder.number.setText(String.valueOf(getItem(position).getCount()));
			holder.count.setText("共" + getItem(position).getTotal() + "题");
			
			holder.number.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					
					// Same rule as the rows above: text that does not parse stores 20.
					Integer value = 20;
					try {
						value = Integer.parseInt(s.toString());
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
					adapter.getItem(position).setCount(value);
				}
			});
			
			return convertView;
		}
		
		class ViewHolder {
			TextView name,count;
			EditText number;
		}

	}
	
}
