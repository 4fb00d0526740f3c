/*
 * Shows the answer-card list for one category, where each row is a numbered, shortened question
 * text coloured by its answer status, filtered by three tabs: all, wrong and unanswered. initData
 * loads cards into tmpCards on a background thread through QuestionTable. It then posts poster,
 * which copies them into all and splits them into wrong and none before notifydata fills
 * adapterData for the current tab. Tab clicks change curStatus and refill adapterData from these
 * lists without reloading. Tapping a row opens an exam or question screen chosen by the launch
 * extras, with a five-question trial limit.
 */
package com.zl.ksassist.activity.question.card;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zl.ksassist.MainApplication;
import com.zl.ksassist.R;
import com.zl.ksassist.activity.base.SecondaryBaseActivity;
import com.zl.ksassist.activity.kszn.YatiKSActivity;
import com.zl.ksassist.activity.question.QuestionActivity;
import com.zl.ksassist.activity.regist.ValidateBuyActivity;
import com.zl.ksassist.activity.subject.Subject;
import com.zl.ksassist.db.QuestionTable;

import java.util.ArrayList;
import java.util.List;

/**
 * 答题卡
 * 
 */
public class CardActivity extends SecondaryBaseActivity {

	/**
	 * Reads adapterData directly, so the rows always match whichever list notifydata last copied
	 * in.
	 */
	class CardAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return adapterData.size();
		}

		@Override
		public CardEntity getItem(int position) {
			return adapterData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder = null;
			// Rows are recycled through the Holder tag, so the layout is inflated and the views
			// looked up only for a new row.
			if (convertView == null) {
				convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.item_card, null);
				holder = new Holder();
				holder.tvQn = (TextView) convertView.findViewById(R.id.tv_qn);
				holder.tvColor = (TextView) convertView.findViewById(R.id.tv_color);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			// Texts longer than 10 chars are cut to their first 10 plus "......". For example,
			// question 3 with a 15-char text shows "3、", its first 10 chars, then "......".
			// Shorter or empty text is shown whole.
			if (getItem(position).getQueText() != null && getItem(position).getQueText().length() > 10) {
				holder.tvQn.setText(getItem(position).getQuestionNo() + "、" + getItem(position).getQueText().subSequence(0, 10) + "......");
			} else {
				holder.tvQn.setText(getItem(position).getQuestionNo() + "、" + getItem(position).getQueText());
			}
			// The colour cell's background follows the status: card_none for unanswered,
			// card_right for right, card_wrong for wrong.
			if (getItem(position).getStatus() == CardEntity.STATUS.NOANSWER)
				holder.tvColor.setBackgroundResource(R.color.card_none);
			else if (getItem(position).getStatus() == CardEntity.STATUS.RIGHT)
				holder.tvColor.setBackgroundResource(R.color.card_right);
			else if (getItem(position).getStatus() == CardEntity.STATUS.WRONG)
				holder.tvColor.setBackgroundResource(R.color.card_wrong);
			return convertView;
		}

		class Holder {
			TextView tvQn;
			TextView tvColor;
		}
	}

	/**
	 * 全部
	 */
	private final static int STATUS_ALL = 1;
	/**
	 * 错题
	 */
	private final static int STATUS_WRONG = 2;
	/**
	 * 没做
	 */
	private final static int STATUS_NONE = 3;
	/**
	 * Filled by the loader thread and read only by poster after the handler runs it.
	 */
	private List<CardEntity> tmpCards = new ArrayList<CardEntity>();
	/**
	 * all holds every loaded card, while wrong and none are subsets of it. Cards with RIGHT status
	 * appear only in all.
	 */
	private List<CardEntity> all = new ArrayList<CardEntity>();
	private List<CardEntity> wrong = new ArrayList<CardEntity>();
	private List<CardEntity> none = new ArrayList<CardEntity>();
	/**
	 * The rows the adapter shows, rebuilt by notifydata from one of the three lists.
	 */
	private List<CardEntity> adapterData = new ArrayList<CardEntity>();
	/**
	 * Selects which list notifydata copies; the all tab is shown first.
	 */
	private int curStatus = STATUS_ALL;
	private ListView lvCard = null;

	private CardAdapter adapter = null;
	/**
	 * 全部按钮
	 */
	private Button btnAll;
	/**
	 * 错题按钮
	 */
	private Button btnWrong;
	/**
	 * 没做按钮
	 */
	private Button btnNone;
	/**
	 * 各分类按钮下的选中指示
	 */
	View guide, guide2, guide3;
	private View lineIdc;
	/**
	 * Created along with the activity on its thread, so poster runs on that thread and may touch
	 * the adapter and views.
	 */
	private Handler handler = new Handler();
	private Runnable poster = new Runnable() {

		@Override
		public void run() {
			// Each card lands in all and then in at most one of wrong or none, by its status.
			// These lists are appended to, not cleared.
			all.addAll(tmpCards);
			for (int i = 0; i < all.size(); i++) {
				if (all.get(i).getStatus() == CardEntity.STATUS.WRONG)
					wrong.add(all.get(i));
				else if (all.get(i).getStatus() == CardEntity.STATUS.NOANSWER)// 没做
					none.add(all.get(i));
			}
			// Shows whichever tab is current, which may have changed while loading ran.
			notifydata();
		}
	};

	/**
	 * @param activity       启动当前界面的activity
	 * @param categoryId     目录ID
	 * @param categoryName   目录名称
	 * @param yati           是否是押题
	 * @param quanti         是否是权威组卷
	 * @param fenyue         是否是分月组卷
	 */
	public static void actionLaunch(Activity activity, int categoryId, String categoryName, boolean yati, boolean quanti, boolean fenyue) {
		// The extra keys ci, cn, yati, quanti and fenyue must match those read in onCreate and in
		// the row click handler.
		activity.startActivity(new Intent(activity.getBaseContext(), CardActivity.class)//
				.putExtra("ci", categoryId)//
				.putExtra("cn", categoryName)//
				.putExtra("yati", yati)//
				.putExtra("quanti", quanti)//
				.putExtra("fenyue", fenyue));

	}

	/**
	 * 通知数据更新
	 */
	private void notifydata() {
		// Cleared first so that switching tabs replaces the rows instead of adding to them.
		adapterData.clear();
		if (curStatus == STATUS_ALL) {
			adapterData.addAll(all);
		} else if (curStatus == STATUS_WRONG) {

			adapterData.addAll(wrong);
		} else if (curStatus == STATUS_NONE) {
			adapterData.addAll(none);

		}
		adapter.notifyDataSetChanged();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Loading starts before the adapter exists. poster is queued on this same thread, so it
		// cannot run until onCreate returns, and by then adapter is set.
		initData();
		setContentView(R.layout.activity_card);
		lineIdc = findViewById(R.id.line_idc);
		guide = findViewById(R.id.guide);
		guide2 = findViewById(R.id.guide2);
		guide3 = findViewById(R.id.guide3);
		initTitleBar(getIntent().getStringExtra("cn"));
		btnAll = (Button) findViewById(R.id.btn_all);
		btnAll.setOnClickListener(this);
		btnWrong = (Button) findViewById(R.id.btn_wrong);
		btnWrong.setOnClickListener(this);
		btnNone = (Button) findViewById(R.id.btn_none);
		btnNone.setOnClickListener(this);
		lvCard = (ListView) findViewById(R.id.lv_card);
		adapter = new CardAdapter();

		lvCard.setAdapter(adapter);
		lvCard.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes the current tab's list, not all.
				CardEntity cardEntity = adapterData.get(position);
				// The flags are checked in the fixed order yati, fenyue, quanti. The first true
				// one opens the exam screen with that mode's authorisation flag and returns. For
				// yati and quanti, the authorisation counts only when the stored value equals "Y".
				if (getIntent().getBooleanExtra("yati", false)) {

					Subject currSubject = MainApplication.getInstance().getCurrentSubject();
					YatiKSActivity.actionLaunch(CardActivity.this, getIntent().getIntExtra("ci", 0), getIntent().getStringExtra("cn"), cardEntity.getMedicalId(),
							"Y".equals(MainApplication.getInstance().getYatiAuth(currSubject.getId())), "Record");
					return;
				}
				if (getIntent().getBooleanExtra("fenyue", false)) {

					Subject currSubject = MainApplication.getInstance().getCurrentSubject();
					YatiKSActivity.actionLaunch(CardActivity.this, getIntent().getIntExtra("ci", 0), getIntent().getStringExtra("cn"), cardEntity.getMedicalId(),
							MainApplication.getInstance().hasGoods16Auth(currSubject.getId()), "Record");
					return;
				}
				if (getIntent().getBooleanExtra("quanti", false)) {

					Subject currSubject = MainApplication.getInstance().getCurrentSubject();
					YatiKSActivity.actionLaunch(CardActivity.this, getIntent().getIntExtra("ci", 0), getIntent().getStringExtra("cn"), cardEntity.getMedicalId(),
							"Y".equals(MainApplication.getInstance().getQuantiAuth(currSubject.getId())), "Record");
					return;
				}
				// A retCode of 1 or 2 allows only positions 0 to 4. For example, tapping the sixth
				// row (position 5) shows a toast and opens the purchase screen. Any other code
				// opens every row.
				int retCode = MainApplication.getInstance().tikuValidate();
				if (retCode == 1 && position >= 5) {
					Toast.makeText(getBaseContext(), "由于您没有激活，只能试用5题！", Toast.LENGTH_LONG).show();
					startActivity(new Intent(CardActivity.this, ValidateBuyActivity.class));
				} else if (retCode == 2 && position >= 5) {
					Toast.makeText(getBaseContext(), "由于您的题库已过期，只能试用5题！", Toast.LENGTH_LONG).show();
					startActivity(new Intent(CardActivity.this, ValidateBuyActivity.class));
				} else {
					QuestionActivity.actionLaunch(CardActivity.this, getIntent().getIntExtra("ci", 0), getIntent().getStringExtra("cn"), adapterData.get(position).getMedicalId(),
							adapterData.get(position).getQuestionNo(), "record");
				}
			}
		});
	}

	private void initData() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// The category id defaults to 0 when the extra is missing.
				QuestionTable.getQuestionCard(getIntent().getIntExtra("ci", 0), tmpCards);
				handler.post(poster);
			}
		}).start();

	}

	@Override
	public void onClick(View view) {
		// Each tab case first resets all three tabs through notifyView and then highlights its own
		// button and guide. The line indicator is made visible only for the all tab.
		switch (view.getId()) {
		case R.id.btn_all:
			curStatus = STATUS_ALL;
			notifyView();
			lineIdc.setVisibility(View.VISIBLE);
			guide.setVisibility(View.VISIBLE);
			btnAll.setTextColor(getResources().getColor(R.color.card_select));
			break;
		case R.id.btn_wrong:
			curStatus = STATUS_WRONG;
			notifyView();
			lineIdc.setVisibility(View.GONE);
			guide2.setVisibility(View.VISIBLE);
			btnWrong.setTextColor(getResources().getColor(R.color.card_select));
			break;
		case R.id.btn_none:
			curStatus = STATUS_NONE;
			notifyView();
			lineIdc.setVisibility(View.GONE);
			guide3.setVisibility(View.VISIBLE);
			btnNone.setTextColor(getResources().getColor(R.color.card_select));
			break;

		default:
			break;
		}
		// Every click, whether on a tab or not, is also passed on to the base class.
		super.onClick(view);
	}

	/**
	 * 刷新UI
	 */
	private void notifyView() {
		// Resets every button and guide before the caller marks the selected one, then refreshes
		// the rows using the curStatus the caller already set.
		btnAll.setTextColor(getResources().getColor(R.color.card_normal));
		btnWrong.setTextColor(getResources().getColor(R.color.card_normal));
		btnNone.setTextColor(getResources().getColor(R.color.card_normal));
		guide.setVisibility(View.INVISIBLE);
		guide2.setVisibility(View.INVISIBLE);
		guide3.setVisibility(View.INVISIBLE);
		notifydata();
	}

}
