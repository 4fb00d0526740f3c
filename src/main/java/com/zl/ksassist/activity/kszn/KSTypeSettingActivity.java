/*
 * Lets the user choose which chapters feed the generated exam. initData loads every category that
 * has at least one question, and a category's remark serves as its selection flag. A row shows as
 * checked when that flag is "1". Tapping a row calls switchType on its CategoryInfo and redraws
 * the list, and save writes the flags back through doSave before leaving.
 */
package com.zl.ksassist.activity.kszn;

import SQLite3.Database;
import SQLite3.TableResult;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.zl.ksassist.MainApplication;
import com.zl.ksassist.R;
import com.zl.ksassist.activity.base.SecondaryBaseActivity;
import com.zl.ksassist.activity.category.CategoryInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 智能组卷-章节设置
 */
public class KSTypeSettingActivity extends SecondaryBaseActivity {

	private ListView lvTypes;
	private CategoryAdapter adapter;
	/**
	 * Filled once in initData and shared by the adapter, the click handler and doSave. List
	 * positions match the indexes here.
	 */
	private List<CategoryInfo> categorys = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_kstype);

		initTitleBar(getString(R.string.category_set));
		// Runs before the adapter is attached, so the list shows the loaded categories on its
		// first draw.
		initData();

		findViewById(R.id.btn_save).setOnClickListener(this);
		lvTypes = (ListView) findViewById(R.id.lv_type);
		adapter = new CategoryAdapter();
		lvTypes.setAdapter(adapter);
		lvTypes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				categorys.get(position).switchType();
				// The checkbox is never toggled directly. The redraw rereads the type in getView,
				// so the box always follows the model.
				adapter.notifyDataSetChanged();
			}
		});

	}

	private void initData() {
		Database db = MainApplication.getDb();
		TableResult result = null;
		// The inner joins leave out categories that have no questions, and the group by gives one
		// row per category even when it has many questions.
		String sql = "select A.cateId,A.cateName ,A.remark  from tCate A,tCateList B, tQue C  where A.cateId = B.cateId and B.cateListId = C.cateListId  group by A.cateId";
		try {
			result = db.get_table(sql, null);
		} catch (SQLite3.Exception e) {
			e.printStackTrace();
		}

		// A failed query leaves result null, so the list stays empty and save writes nothing.
		if (result != null && result.rows.size() > 0) {
			for (String[] sts : result.rows) {
				CategoryInfo info = new CategoryInfo();
				info.setCategoryId(Integer.valueOf(sts[0]));
				info.setName(sts[1]);
				info.setType(sts[2]);
				categorys.add(info);
			}
			result.clear();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_save:
			doSave();
			// doSave runs first, so the flags are stored before the screen closes.
			doBack(false);
			break;

		default:
			break;
		}
		super.onClick(v);
	}

	/**
	 * Writes every category's type back to tCate.remark, not just the changed ones; a NULL remark
	 * that was not switched is left NULL. A failed row is logged and the others are still saved.
	 */
	private void doSave() {
		Database db = MainApplication.getDb();
		String sql = "update tCate set remark = '%s' where cateId = %d";
		for (int i = 0; i < categorys.size(); i++) {
			try {
				String type = categorys.get(i).getType();
				if (type == null) {
					continue;
				}
				// escape quotes so the value stays a single SQL string literal
				String safeType = type.replace("'", "''");
				db.exec(String.format(sql, safeType,categorys.get(i).getCategoryId()), null);
			} catch (SQLite3.Exception e) {
				e.printStackTrace();
			}
		}
	}

	class CategoryAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return categorys.size();
		}

		@Override
		public CategoryInfo getItem(int position) {
			return categorys.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(getBaseContext()).inflate(
						R.layout.item_check, null);
				holder = new ViewHolder();
				holder.content = (TextView) convertView
						.findViewById(R.id.tv_value);
				holder.check = (CheckBox) convertView.findViewById(R.id.check);
				// The key column of the item_check layout is hidden; only the name and the
				// checkbox are used.
				convertView.findViewById(R.id.tv_key).setVisibility(View.GONE);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.content.setText(getItem(position).getName());
			// Any value other than "1", including null, shows as unchecked.
			holder.check.setChecked("1".equals(getItem(position).getType()));
			return convertView;
		}

		class ViewHolder {
			TextView content;
			CheckBox check;
		}

	}
}
