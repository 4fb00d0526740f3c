/*
 * Shows a drill-down list of course categories fetched from a server and, when a leaf subject is
 * picked, fetches its exam date, stores it as the current subject and offers to download its
 * question library. Each level is requested by id in requestList. The HTTP callback saves the JSON
 * body to json.txt, handleList parses that file back into the shared adapterData, and only then is
 * the id pushed on the ids stack, whose size decides how entries are parsed. Back navigation pops
 * that stack to request the parent level again, and refresh clears it. Replies are matched against
 * listMatch, so only the latest list request is shown.
 */
package com.zl.ksassist.activity.subject;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.stream.JsonReader;
import com.tencent.bugly.crashreport.BuglyLog;
import com.zl.ksassist.MainApplication;
import com.zl.ksassist.R;
import com.zl.ksassist.activity.base.SecondaryBaseActivity;
import com.zl.ksassist.activity.download.DownloadActivity;
import com.zl.ksassist.activity.download.DownloadLogic;
import com.zl.ksassist.network.http.HttpRequest;
import com.zl.ksassist.network.http.ResponseCallback;
import com.zl.ksassist.util.FileUtil;
import com.zl.ksassist.util.Loger;
import com.zl.ksassist.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class SubjectActivity extends SecondaryBaseActivity implements
		AdapterView.OnItemClickListener, ResponseCallback {

	private ListView lvSubjects;
	/**
	 * Id of the level requested last; it is pushed onto ids only after its reply has been parsed.
	 */
	private int requestId;

	/**
	 * Icon type of the category opened last, handed down to child entries whose own imgType is
	 * blank.
	 */
	private String imageType;
	private Subject curSubject;

	/**
	 * Ids of the levels loaded so far, root first. Its size is the depth handleList uses: 0 or 1
	 * yields category entries (Subjects), 2 yields downloadable Subject entries.
	 */
	Stack<Integer> ids = new Stack<Integer>();
	private List<Subjects> subjects = new ArrayList<Subjects>();// json取值
	private List<Subject> subs = new ArrayList<Subject>();// json取值

	private SubjectAdapter adapter;
	/**
	 * Backing list of the adapter; handleList rebuilds it, and Address items replace its contents
	 * in place.
	 */
	private List<SubParent> adapterData = new ArrayList<SubParent>();// 解析json后的对象
	/**
	 * Match id of the current list request, taken from the clock so each request gets a new one
	 * and replies to older requests are ignored in callback.
	 */
	long listMatch = 0;
	long versionMatch = 0;

	/**
	 * Written to config under jsonversion after each list reply; only handleVersion assigns it.
	 */
	String curVersion = null;// 服务器最新的版本号

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_practice);
		initTitleBar(getString(R.string.select_subject));
		lvSubjects = (ListView) findViewById(R.id.lv_practice);
		lvSubjects.setOnItemClickListener(this);

		initTitleMenu();
		ibtnMenu.setImageResource(android.R.drawable.ic_popup_sync);
		// 获取一级栏目
		requestList(0);
	}

	/**
	 * 提交传递参数-id，查询对应的栏目
	 * 
	 * @param id
	 */
	private void requestList(int id) {
		requestId = id;
		versionMatch = 0;
		listMatch = 0;
		// Resetting versionMatch and stamping listMatch with the current time makes callback
		// accept only this request's reply. Example: id 5 builds cataData.php?id=5&agentId=<union
		// id>&ct=android.
		listMatch = System.currentTimeMillis();
		String url = "https://api.service.example/courseMenu/cataData.php?id=" + id;
		url += "&agentId=" + MainApplication.getUnionId();
		url += "&ct=android";// 接口判断我们平台
		HttpRequest request = new HttpRequest(listMatch, url, this);
		getApp().getChannel().request(request);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {
		// Categories open their child level over the network, subjects start the download flow,
		// and Address items swap in their nested subject list locally without changing ids.
		SubParent sub = adapter.getItem(position);
		if (sub instanceof Subjects) {
			// Kept so that children without an imgType inherit this category's icon.
			imageType = sub.getImgType();
			tvTitle.setText(sub.getName());
			// parseInt throws NumberFormatException if the id is not numeric.
			requestList(Integer.parseInt(((Subjects) sub).getId()));
		} else if (sub instanceof Subject) {
			curSubject = (Subject) sub;
			// Subjects without a download link are ignored.
			if (curSubject.getDownlink() == null) {
				return;
			}
			BuglyLog.i("Select Subject:",curSubject.toString());
			downSubject(sub);
		} else if (sub instanceof Address) {
			Address address = (Address) sub;
			if (address.getSubject().isEmpty())
				return;
			// An empty address list leaves the page as it is; otherwise the page is replaced in
			// place, and back navigation still follows ids.
			adapterData.clear();
			adapterData.addAll(address.getSubject());
			adapter.notifyDataSetChanged();
			tvTitle.setText(sub.getName());
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ibtn_menu) {
			// 刷新从一级栏目重新开始
			ids.clear();
			requestList(0);
			return;
		}
		super.onClick(v);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			doBack(false);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void doBack(boolean fromTitleBar) {
		// The top of ids is the current level and the entry below it is its parent. Both are
		// popped because the parent is pushed again when its reply arrives. Example: [0, 5, 12]
		// becomes [0], requestList(5) runs at depth 1, and a successful reply restores [0, 5].
		// With one level or none, the base class handles back.
		if (ids.size() > 1) {
			ids.pop();
			requestList(ids.pop());
		} else {
			super.doBack(fromTitleBar);
		}
	}

	@Override
	public void callback(long matchId, byte[] data, int code) {
		if (HttpURLConnection.HTTP_OK == code) {
			// A reply whose match id equals neither field is dropped, but it still closes the
			// progress indicator below.
			if (matchId == listMatch) {
				String strData = StringUtil.decodeUnicode(new String(data));// 还原unicode转义字符
				System.out.println("json:" + strData);
				// The body is written to json.txt first because handleList reads the file, not
				// this string.
				storeFile(strData, "json.txt");
				handleList();
				// Pushed after parsing so that handleList sees the depth before this level is
				// added.
				ids.push(requestId);
				getApp().getConfig().edit().putString("jsonversion", curVersion)
						.commit();
			} else if (matchId == versionMatch)
				handleVersion(data);
			dismissProgress();
		} else {
			Toast.makeText(getBaseContext(), R.string.get_subject_net_error, Toast.LENGTH_LONG).show();
			dismissProgress();
		}
	}

	/**
	 * Stores the reply as the server version and reloads the root level; that reload's reply then
	 * writes the version to config.
	 */
	private void handleVersion(byte[] data) {
		curVersion = new String(data);
		requestList(0);
	}

	/**
	 * Parses json.txt, shaped as {status, msg:{<index>:{id, name, imgType, ver, dir1, dir2,
	 * downlink}}}, into subjects or subs depending on depth, then installs a fresh adapter over
	 * adapterData.
	 */
	private void handleList() {
		subjects.clear();
		subs.clear();
		Subjects subject;
		Subject sub;
		JsonReader reader = null;
		try {
			reader = new JsonReader(new FileReader(FileUtil.getFileByName("json.txt")));
			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();
				if ("status".equals(name)) {
					reader.nextInt();
					continue;
				}
				if ("msg".equals(name)) {
					reader.beginObject();
					while (reader.hasNext()) {
						// Both objects are built for every entry, but only one is kept: a Subjects
						// below depth 2 or a Subject at depth 2. At greater depth neither is kept.
						subject = new Subjects();
						sub = new Subject();
						if (ids.size() < 2) {
							subjects.add(subject);
						} else if (ids.size() == 2) {
							sub.setImgType(imageType);
							subs.add(sub);
						}
						reader.nextName();// index
						reader.beginObject();
						while (reader.hasNext()) {
							String key = reader.nextName();
							if ("id".equals(key)) {

								if (ids.size() < 2)
									subject.setId(reader.nextString());
								else if (ids.size() == 2)
									sub.setId(reader.nextString());
							} else if ("name".equals(key)) {
								if (ids.size() < 2)
									subject.setName(reader.nextString());
								else if (ids.size() == 2)
									sub.setName(reader.nextString());
							} else if ("imgType".equals(key)) {
								// imgType always goes to the Subjects object and falls back to the
								// parent's imageType when blank; Subject entries already got
								// imageType above.
								subject.setImgType(reader.nextString());
								if (subject.getImgType() == null
										|| subject.getImgType().isEmpty()) {
									subject.setImgType(imageType);
								}
							} else if ("ver".equals(key)) {
								// Version, directory and link fields always go to the Subject
								// object, so they only matter at depth 2.
								sub.setVer(reader.nextString());
							} else if ("dir1".equals(key)) {
								sub.setDir1(reader.nextString());
							} else if ("dir2".equals(key)) {
								sub.setDir2(reader.nextString());
							} else if ("downlink".equals(key)) {
								sub.setDownlink(reader.nextString());
							}
						}
						reader.endObject();
					}
					reader.endObject();
				}
			}
			reader.endObject();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (reader != null)
					reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		adapter = new SubjectAdapter();
		adapterData.clear();
		if (ids.size() < 2) {
			BuglyLog.i("Response","Subjects");
			adapterData.addAll(subjects);
		} else if (ids.size() == 2) {
			BuglyLog.i("Response","Subject");
			adapterData.addAll(subs);
		}

		for(Subject item : subs){
			BuglyLog.i("Subject","index 0:"+item.getDownlink());
		}

		lvSubjects.setAdapter(adapter);
		dismissProgress();


	}

	/**
	 * Writes the string in the platform default charset to the file FileUtil names, replacing
	 * earlier content. Failures are only logged, so handleList then reads whatever the file holds.
	 */
	private void storeFile(String data, String name) {
		byte[] bytes = data.getBytes();
		FileOutputStream fos = null;
		try {
			File file = FileUtil.newFileByName(name);
			fos = new FileOutputStream(file);
			fos.write(bytes, 0, bytes.length);
		} catch (Exception e) {
			Loger.print(e.getMessage(), Loger.Level.ERROR, this.getClass().getName());
		} finally {
			try {
				if (fos != null) {
					fos.flush();
					fos.close();
				}
			} catch (IOException e) {
				Loger.print(e.getMessage(), Loger.Level.ERROR, this.getClass()
						.getName());
			}
		}
	}

	/**
	 * 保存所选科目的考试日期
	 *
	 * @param sub
	 */
	private void saveDate(Subject sub) {
		// Example: dir1=a and dir2=b build getExamDate.php?dir1=a&dir2=b.
		String url = "https://api.service.example/mobi/getExamDate.php?";
		url += "dir1=" + sub.getDir1();
		url += "&dir2=" + sub.getDir2();
		// This callback does not check the match id. A 200 body is passed to the app as the date
		// text, and any other code clears the date with null.
		HttpRequest request = new HttpRequest(System.currentTimeMillis(), url,
				new ResponseCallback() {
					@Override
					public void callback(long matchId, byte[] data, int code) {
						if (code == HttpURLConnection.HTTP_OK) {
							try {
								String strData = new String(data);
								getApp().saveDate(strData);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							getApp().saveDate(null);
						}
					}
				});
		MainApplication.getInstance().getChannel().request(request);
	}

	private void downSubject(final SubParent sub) {
		//科目选择之后请求一次考试日期，保存起来，不做延后初始化
		saveDate(curSubject);
		// A subject with no local route stops here, before it is saved as current.
		if(TextUtils.isEmpty(curSubject.getLocalRoute())){
			Toast.makeText(getApplicationContext(), "当前科目未上线，敬请期待！", Toast.LENGTH_LONG).show();
			return;
		}
		// Otherwise exactly one branch runs: already downloading, needs a download (confirm
		// dialog), or already present (finish). The last two reach saveCurrentSubject below, and
		// in the dialog case that happens before the user answers.
		if (getApp().isDownloading(curSubject)) {
			Toast.makeText(getBaseContext(), getString(R.string.tip_lib_downloading,sub.getName()), Toast.LENGTH_LONG).show();
			return;
		}
		else if (getApp().needToDownload(curSubject)) {
			if(TextUtils.isEmpty(curSubject.getLocalRoute())){
				Toast.makeText(getApplicationContext(), "当前科目未上线，敬请期待！", Toast.LENGTH_LONG).show();
				return;
			}
			//科目更新后，本地数据库也要进行相应的更新操作
			curSubject.setIsNewDb(true);
			showAlertDialog(
					getString(R.string.tip),
					getString(R.string.tip_download_lib, sub.getName()),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Example: the local route lib/math.zip maps to lib/math.db, and that
							// database is removed before the new download starts.
							String path = curSubject.getLocalRoute()
									.replace(".zip",//下载成功以后本地文件路径
											".db");
							FileUtil.deleteFileByName(path);//不管是更新版本还是新安装，都需要删除本地的数据库文件
							// install_ in the link is changed to installnew_ for this download.
							String url= curSubject.getDownlink().replace("install_","installnew_");//将安装路径进行更改
							curSubject.setIsNewDb(true);
							DownloadLogic.newInstance().download(
									curSubject.getName(), url, true);
							startActivity(new Intent(getBaseContext(),
									DownloadActivity.class));
							// Closes this list once the download screen has been launched.
							doFinish();
							dialog.dismiss();
						}
					}, DEFAULT);
		}
		else {
			curSubject.setIsNewDb(curSubject.getIsNewDb());
			Toast.makeText(getBaseContext(), getString(R.string.tip_lib_exist,sub.getName()), Toast.LENGTH_LONG).show();
			doFinish();
		}
		//将选择的最新的科目存储到本地

		getApp().saveCurrentSubject(curSubject);
	}

	/**
	 * Shows adapterData row by row, and getItemId returns the position.
	 */
	class SubjectAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return adapterData.size();
		}

		@Override
		public SubParent getItem(int position) {
			return adapterData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row inflates the layout once and caches its child views in a ViewHolder; a
			// recycled row gets the holder back from its tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(getBaseContext()).inflate(
						R.layout.item_subjects_layout, null);
				convertView.findViewById(R.id.line_num).setVisibility(
						View.VISIBLE);
				holder = new ViewHolder();
				holder.tvName = (TextView) convertView
						.findViewById(R.id.tv_name);
				holder.imgIcon = (ImageView) convertView
						.findViewById(R.id.img_icon);
				holder.btnBuy = (Button) convertView.findViewById(R.id.btn_buy);
				holder.lineBuy = (LinearLayout) convertView
						.findViewById(R.id.line_price);
				holder.tvMonthPrice = (TextView) convertView
						.findViewById(R.id.tv_month_price);
				holder.tvMonthPriceOrg = (TextView) convertView
						.findViewById(R.id.tv_month_price_org);
				holder.tvMonthPriceOrg.getPaint().setFlags(
						Paint.STRIKE_THRU_TEXT_FLAG); // 中划线
				holder.tvSeasonPrice = (TextView) convertView
						.findViewById(R.id.tv_season_price);
				holder.tvSeasonPriceOrg = (TextView) convertView
						.findViewById(R.id.tv_season_price_org);
				holder.tvSeasonPriceOrg.getPaint().setFlags(
						Paint.STRIKE_THRU_TEXT_FLAG); // 中划线
				holder.tvYearPrice = (TextView) convertView
						.findViewById(R.id.tv_year_price);
				holder.tvYearPriceOrg = (TextView) convertView
						.findViewById(R.id.tv_year_price_org);
				holder.tvYearPriceOrg.getPaint().setFlags(
						Paint.STRIKE_THRU_TEXT_FLAG); // 中划线

				holder.tvRegisterNum = (TextView) convertView
						.findViewById(R.id.tv_register_num);
				holder.tvQuestionNum = (TextView) convertView
						.findViewById(R.id.tv_question_num);
				convertView.setTag(holder);
			} else
				holder = (ViewHolder) convertView.getTag();
			holder.tvName.setText(getItem(position).getName());
			// A missing imgType is set to an empty string on the item itself, so the comparisons
			// below never meet null. Any unknown type, including empty, gets the ic_qita icon.
			if (getItem(position).getImgType() == null)
				getItem(position).setImgType("");
			if (getItem(position).getImgType().equals("yiyao"))
				holder.imgIcon.setImageResource(R.drawable.ic_yixue);
			else if (getItem(position).getImgType().equals("jianzhu"))
				holder.imgIcon.setImageResource(R.drawable.ic_jianzhu);
			else if (getItem(position).getImgType().equals("gongcheng"))
				holder.imgIcon.setImageResource(R.drawable.ic_gongcheng);
			else if (getItem(position).getImgType().equals("jinrong"))
				holder.imgIcon.setImageResource(R.drawable.ic_jinrong);
			else if (getItem(position).getImgType().equals("qita"))
				holder.imgIcon.setImageResource(R.drawable.ic_qita);
			else if (getItem(position).getImgType().equals("sifa"))
				holder.imgIcon.setImageResource(R.drawable.ic_sifa);
			else
				holder.imgIcon.setImageResource(R.drawable.ic_qita);
			// The price row is always hidden and both counts are reset, because a recycled row may
			// carry state from another item. Only Subject rows with a non-empty register or
			// quantity show those counts.
			holder.lineBuy.setVisibility(View.GONE);

			SubParent item = getItem(position);
			holder.tvQuestionNum.setVisibility(View.GONE);
			holder.tvRegisterNum.setVisibility(View.GONE);
			if (item instanceof Subject) {
				Subject sub = (Subject) item;
				if (!TextUtils.isEmpty(sub.register)) {
					holder.tvRegisterNum.setVisibility(View.VISIBLE);
					holder.tvRegisterNum.setText(getString(R.string.register_num, sub.register));
				}
				if (!TextUtils.isEmpty(sub.quantity)) {
					holder.tvQuestionNum.setVisibility(View.VISIBLE);
					holder.tvQuestionNum.setText(getString(R.string.question_num, sub.quantity));
				}
			}

			return convertView;
		}

		/**
		 * Holds the child views found once per inflated row. The price views are looked up, but
		 * getView only changes lineBuy's visibility.
		 */
		class ViewHolder {
			ImageView imgIcon;
			TextView tvName, tvMonthPrice, tvMonthPriceOrg, tvSeasonPrice,
					tvSeasonPriceOrg, tvYearPrice, tvYearPriceOrg;
			TextView tvQuestionNum, tvRegisterNum;
			Button btnBuy;
			LinearLayout lineBuy;
		}
	}
}
