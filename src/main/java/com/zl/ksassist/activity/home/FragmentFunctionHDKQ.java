/*
 * Builds the home screen's grid of ten function tiles and a statistics panel for the currently
 * selected subject. onCreateView fills the parallel functions and icons arrays, sizes the tiles
 * through initItemRect and binds FunctionAdapter. updateInfo refreshes the counts and the expiry
 * line on creation and on every resume. A tile click goes through onItemClick, which gates most
 * destinations with enter: a subject must be chosen, downloaded and current, and when isCheck is
 * true the user must also be logged in and the question bank validated. After each resume, a
 * delayed Runnable on the shared handler widens the grid to fit the screen.
 */
package com.zl.ksassist.activity.home;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.zl.ksassist.MainApplication;
import com.zl.ksassist.R;
import com.zl.ksassist.activity.category.CategoryInfoActivity;
import com.zl.ksassist.activity.collect.CollectListActivity;
import com.zl.ksassist.activity.download.DownloadActivity;
import com.zl.ksassist.activity.download.DownloadLogic;
import com.zl.ksassist.activity.expskill.ExpSkillActivity;
import com.zl.ksassist.activity.kszn.KSActivity;
import com.zl.ksassist.activity.question.NoteQuesionActivity;
import com.zl.ksassist.activity.record.RecordListActivity;
import com.zl.ksassist.activity.redoerror.RedoErrorListActivity;
import com.zl.ksassist.activity.regist.ValidateBuyActivity;
import com.zl.ksassist.activity.search.SearchActivity;
import com.zl.ksassist.activity.statical.StaticalActivity;
import com.zl.ksassist.activity.subject.Subject;
import com.zl.ksassist.activity.subject.SubjectActivity;
import com.zl.ksassist.db.HistoryTable;
import com.zl.ksassist.util.FileUtil;

/**
 * Acts as its own grid click listener, so a tile's position is the only thing that links it to its
 * action.
 */
public class FragmentFunctionHDKQ extends Fragment implements AdapterView.OnItemClickListener {

	private GridView gridFunction;
	/**
	 * Tile labels in display order; index i matches icons[i] and case i in onItemClick, so all
	 * three must be reordered together.
	 */
	private String[] functions=null;
	private int[] icons=null;
	private FunctionAdapter adapter;
	private TextView tvTotal,tvDeadLine;
	private TextView tvDone,tvRight;
	private TextView tvWrong,tvZhuguan;
	private View tableSta;
	
	public static FragmentFunctionHDKQ newInstance(){
		return new FragmentFunctionHDKQ();
	}
	
	private HomeActivity getParent(){
		return (HomeActivity)getActivity();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		String[] arr={"章节练习","模拟考场","试题搜索","我的收藏","我的笔记","错题重做","学习记录","统计分析","激活"};
		// Slot 0 is filled on its own and the nine entries of arr move up by one, giving ten
		// labels to match the ten icons.
		functions=new String[10];
		functions[0]="实践技能";
		for(int i=0;i<9;i++){
			functions[i+1]=arr[i];
		}
		icons=new int[]{
				R.drawable.ic_home_0000,R.drawable.ic_home_0001,R.drawable.ic_home_0002,
				R.drawable.ic_home_0003,R.drawable.ic_home_0004,R.drawable.ic_home_0005,
				R.drawable.ic_home_0006,R.drawable.ic_home_0007, R.drawable.ic_home_0008,
				R.drawable.ic_home_0009
		};
		View view=inflater.inflate(R.layout.fragment_function,null);
		gridFunction=(GridView)view.findViewById(R.id.grid_function);
		// Must run before the adapter exists, because getView reads itemWidth and itemHeight
		// whenever it inflates a tile.
		initItemRect();
		adapter=new FunctionAdapter();
		gridFunction.setAdapter(adapter);
		gridFunction.setOnItemClickListener(this);

		tableSta = view.findViewById(R.id.table_sta);
		tvTotal=(TextView)view.findViewById(R.id.tv_total);
		tvDone=(TextView)view.findViewById(R.id.tv_done);
		tvRight=(TextView)view.findViewById(R.id.tv_right);
		tvWrong=(TextView)view.findViewById(R.id.tv_wrong);
		tvZhuguan=(TextView)view.findViewById(R.id.tv_zhuguan);

		tvDeadLine = (TextView)view.findViewById(R.id.tv_deadline);
		updateInfo();
		return view;
	}

	private void updateInfo(){
		Subject subject = MainApplication.getInstance().getCurrentSubject();

		// Both views start hidden, so a missing subject leaves neither the counts nor an old
		// deadline on screen.
		tvDeadLine.setVisibility(View.GONE);
		tableSta.setVisibility(View.GONE);
		if(subject != null){
			tvTotal.setText(HistoryTable.instance.getTotalQueCount());
			tvDone.setText(HistoryTable.instance.getDoneQueCount());
			tvRight.setText(HistoryTable.instance.getRightQueCount());
			tvWrong.setText(HistoryTable.instance.getWrongQueCount());
			tvZhuguan.setText(HistoryTable.instance.getZhuguanQueCount());
			tableSta.setVisibility(View.VISIBLE);

			if(!TextUtils.isEmpty(subject.getId())) {
				String endTime = MainApplication.getInstance().getTikuEndline(subject.getId());
				// An end time of "0" is shown as a lifetime purchase; any other non-empty value is
				// shown as the expiry date.
				if("0".equals(endTime)){
					tvDeadLine.setVisibility(View.VISIBLE);
					tvDeadLine.setText("您购买的\"" + subject.getName() + "\"永久有效!");
				}else if(!TextUtils.isEmpty(endTime)){
					tvDeadLine.setVisibility(View.VISIBLE);
					tvDeadLine.setText("您购买的\"" + subject.getName() + "\"有效期至：" + endTime);
					//时间比较
					if(endTime.compareTo("2030-01-01") > 0){
						tvDeadLine.setText("您购买的\"" + subject.getName() + "\"永久有效!");
					}
				}
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Each resume schedules one width adjustment a second later and refreshes the statistics,
		// so counts changed in other screens appear on return.
		handler.postDelayed(updateGp,1000);
		updateInfo();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Only case 1 calls enter(false), which skips the login and validation checks; case 9 does
		// not call enter at all.
		switch (position) {
		case 0:{ //实践技能
			if( enter(true))
				startActivity(new Intent(getActivity(), ExpSkillActivity.class));
		}
			break;
		case 1:{ //章节练习
			if( enter(false) )
				startActivity(new Intent(getActivity(), CategoryInfoActivity.class));

		}
			break;
		case 2: { //模拟考场
			if(enter(true)){
				// enter(true) returned true, so the current subject is non-null here; a subject
				// whose download link contains "湖南" gets an alert instead of the exam screen.
				Subject subject = MainApplication.getInstance().getCurrentSubject();
				if(subject.getDownlink().contains("湖南")){
					getParent().showAlertDialog("提示", "该功能不适用于该科目", getParent().CONFIRM1,null);
					return;
				}
				KSActivity.actionLaunch(getActivity(), getString(R.string.simulate_exam));
			}

		}
			break;
		case 3: { // 试题搜索
			if(enter(true))
				startActivity(new Intent(getActivity(), SearchActivity.class));
		}
			break;
		case 4: { // 我的收藏
			if(enter(true))
				startActivity(new Intent(getActivity(), CollectListActivity.class));
		}
			break;
		case 5: {//我的笔记
			if(enter(true))
				NoteQuesionActivity.actionLaunch(getActivity());
		}
			break;
		case 6:{ //错题重做
			if(enter(true))
			{
				Subject subject = MainApplication.getInstance().getCurrentSubject();
				if(subject.getDownlink().contains("湖南")){
					getParent().showAlertDialog("提示", "该功能不适用于该科目", getParent().CONFIRM1,null);
					return;
				}

				startActivity(new Intent(getActivity(), RedoErrorListActivity.class));
			}
		}
			break;
		case 7:{ //学习记录
			if(enter(true))
				startActivity(new Intent(getActivity(), RecordListActivity.class));
		}
			break;
		case 8:{ //统计分析 
			if(enter(true)){
				startActivity(new Intent(getActivity(),StaticalActivity.class));			
			}
		}
			break;
		case 9:{ //激活
			doRegistClick();
		}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Activation needs only a selected subject, with no download or login checks; without a
	 * subject the user is sent to pick one.
	 */
	private void doRegistClick() {
		if (MainApplication.getInstance().getCurrentSubject() == null) {
			Toast.makeText(getActivity(),R.string.no_lib, Toast.LENGTH_LONG).show();
			startActivity(new Intent(getActivity(),SubjectActivity.class));
			return;
		}
		startActivity(new Intent(getActivity(),ValidateBuyActivity.class));
	}
	
	/**
	 * Checks run in a fixed order, and the first failure both informs the user and returns false.
	 * No subject opens the subject list, a download in progress shows a toast, and an outdated
	 * bank offers a redownload dialog. With isCheck false the method stops there; otherwise the
	 * user must be logged in and tikuValidate must not return 1 or 2, both of which open the
	 * purchase screen.
	 */
	private boolean enter(boolean isCheck){
		final Subject subject = MainApplication.getInstance().getCurrentSubject();
		if(subject == null){
			Toast.makeText(getActivity(),R.string.no_lib, Toast.LENGTH_LONG).show();
			startActivity(new Intent(getActivity(),SubjectActivity.class));
			return false;
		}

		if(MainApplication.getInstance().isDownloading(subject)){
			Toast.makeText(getActivity(), getString(R.string.tip_lib_downloading, MainApplication.getInstance().getCurrentSubject().getName()), Toast.LENGTH_LONG).show();
			return false;
		}
		if(MainApplication.getInstance().needToDownload(subject)){
			//需要升级题库
			getParent().showAlertDialog(getString(R.string.tip), getString(R.string.tip_download_lib, subject.getName()), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Confirming deletes the .db file named after the local .zip route, switches
					// the link from "install_" to "installnew_", marks the subject as a new
					// database and starts the download. When no local route is recorded, the
					// dialog is only dismissed.
					if(!TextUtils.isEmpty(subject.getLocalRoute())){
						FileUtil.deleteFileByName(subject.getLocalRoute().replace(".zip", ".db"));
						String link = subject.getDownlink().replace("install_", "installnew_");
						subject.setIsNewDb(true);
						DownloadLogic.newInstance().download(subject.getName(), link, true);
						startActivity(new Intent(getActivity(), DownloadActivity.class));
					}
					dialog.dismiss();
				}
			}, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			return false;
		}

		if(!isCheck){
			return true;
		}

		if(!MainApplication.isLogin()){
			Toast.makeText(getActivity().getBaseContext(), "免费试用，无法使用此功能！", Toast.LENGTH_LONG).show();
			return false;
		}

		if(isCheck) {
			int ret = MainApplication.getInstance().tikuValidate();
			if (ret == 1) {
				Toast.makeText(getActivity().getBaseContext(), "您尚未激活题库，无法使用此功能！", Toast.LENGTH_LONG).show();
				startActivity(new Intent(getActivity(), ValidateBuyActivity.class));
				return false;
			} else if (ret == 2) {
				Toast.makeText(getActivity().getBaseContext(), "您的题库已过期，请重新购买！", Toast.LENGTH_LONG).show();
				startActivity(new Intent(getActivity(), ValidateBuyActivity.class));
				return false;
			}
		}


		return true;
	}
	
	private int itemHeight=0;
	private int itemWidth=0;
	/**
	 * Tiles are square and each is a third of the screen width less 32dp. For example, a 1080px
	 * screen where dp2px(32) is 96 gives 984/3 = 328px. Without an attached activity both sizes
	 * stay 0.
	 */
	private void initItemRect(){
		if(getParent()==null) return;
		int contentW=getParent().getScreenWidth()-getParent().dp2px(32);
		itemWidth=contentW/3;
		itemHeight=itemWidth;
	}
	
	class FunctionAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return functions.length;
		}

		@Override
		public String getItem(int position) {
			return functions[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Width and minimum height are set only when a tile is inflated, since they never
			// change. Icon, text and flags are bound again on every call because a recycled view
			// still holds an earlier position's content.
			if(convertView==null){
				convertView=LayoutInflater.from(getActivity().getBaseContext()).inflate(R.layout.item_fragment_function, null);
				holder=new ViewHolder();
				holder.tvFunction=(TextView)convertView.findViewById(R.id.tv_function);
				
				LinearLayout.LayoutParams lp=(LinearLayout.LayoutParams)holder.tvFunction.getLayoutParams();
				if(lp==null) lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.width=itemWidth;
				lp.height=LinearLayout.LayoutParams.WRAP_CONTENT;
				holder.tvFunction.setLayoutParams(lp);
				holder.tvFunction.setMinHeight(itemHeight);
				convertView.setTag(holder);
			}else{
				holder=(ViewHolder)convertView.getTag();
			}
			holder.tvFunction.setCompoundDrawablesWithIntrinsicBounds(0, icons[position], 0, 0);
			// The TextView is made non-focusable and non-clickable so touches pass to the GridView
			// and reach onItemClick.
			holder.tvFunction.setFocusable(false);
			holder.tvFunction.setFocusableInTouchMode(false);
			holder.tvFunction.setClickable(false);
			holder.tvFunction.setText(getItem(position));
			return convertView;
		}
		
		class ViewHolder{
			TextView tvFunction;
		}
		
	}
	private Handler handler=new Handler();
	private Runnable updateGp=new Runnable() {
		@Override
		public void run() {
			// The cast assumes the grid sits inside a LinearLayout. The width becomes the screen
			// width less 16dp, and the null check skips the update if the fragment has lost its
			// activity before the delay ends.
			LinearLayout.LayoutParams lp=(LinearLayout.LayoutParams)gridFunction.getLayoutParams();
			if(lp!=null&&getParent()!=null){				
				lp.width=(getParent().getScreenWidth()-getParent().dp2px(16));
				gridFunction.setLayoutParams(lp);
			}			
		}
	};
	

	
}
