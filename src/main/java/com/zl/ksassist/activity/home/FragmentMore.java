/*
 * Shows the more-options list and routes each row tap, by position, to subject selection, exam
 * settings, app settings, downloads, a version check, data recovery, record sync broadcasts or the
 * privacy and agreement pages. The rows depend on ZHUKAO_VERSION: one string array is used as is,
 * while the other gets two rows appended and has several positions shifted. Both onItemClick and
 * MoreAdapter.getView must agree on that layout. A BaseReceiver registered in onCreate and removed
 * in onDestroy listens for an action named after this class and refreshes the list so the download
 * count badge stays current.
 */
package com.zl.ksassist.activity.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.zl.ksassist.MainApplication;
import com.zl.ksassist.R;
import com.zl.ksassist.activity.datarecovery.DataRecoveryActivity;
import com.zl.ksassist.activity.download.DownloadActivity;
import com.zl.ksassist.activity.download.DownloadLogic;
import com.zl.ksassist.activity.kszn.KSSettingActivity;
import com.zl.ksassist.activity.more.AboutActivity;
import com.zl.ksassist.activity.more.PrivacyActivity;
import com.zl.ksassist.activity.regist.ValidateBuyActivity;
import com.zl.ksassist.activity.set.SetActivity;
import com.zl.ksassist.activity.subject.Subject;
import com.zl.ksassist.activity.subject.SubjectActivity;
import com.zl.ksassist.util.FileUtil;

/**
 * Implements DialogInterface with empty cancel and dismiss, so calls to them have no effect.
 */
public class FragmentMore extends Fragment implements DialogInterface,AdapterView.OnItemClickListener {

	private MoreAdapter adapter;
	private ListView lvMore;
	private String[] more=null;
	/**
	 * Kept so that onDestroy unregisters the same receiver instance that onCreate registered.
	 */
	private BaseReceiver baseReceiver = null;
	
	public static FragmentMore newInstance() {
		return new FragmentMore();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Registration calls getActivity(), so it relies on the fragment already being attached
		// when onCreate runs.
		registReceiver();
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		more=getResources().getStringArray(R.array.more);
		// When ZHUKAO_VERSION is true, the base array is copied into one that is two entries
		// longer, and the two new labels go after every row from R.array.more.
		if(!MainApplication.ZHUKAO_VERSION()){
			more=getResources().getStringArray(R.array.more_zhengbao);
		}else{
			String[] newStr = new String[more.length + 2];
			System.arraycopy(more, 0, newStr, 0, more.length);
			newStr[more.length] = "隐私条款";
			newStr[more.length + 1] = "用户协议";
			more = newStr;
		}
		View view=inflater.inflate(R.layout.fragment_more, null);
		lvMore=(ListView)view.findViewById(R.id.lv_more);
		adapter=new MoreAdapter();
		lvMore.setAdapter(adapter);
		lvMore.setOnItemClickListener(this);
		return view;
	}
	
	private HomeActivity getParent(){
		return (HomeActivity)getActivity();
	}

	/**
	 * Checks run in the same order as the grid screen's gate, except that there is no login check
	 * and tikuValidate is always consulted; a return of 1 or 2 sends the user to the purchase
	 * screen.
	 */
	private boolean enter(){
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
					// Confirming replaces the local .db file, switches the link to its
					// "installnew_" form, marks the subject as a new database and opens the
					// download screen.
					FileUtil.deleteFileByName(subject.getLocalRoute().replace(".zip", ".db"));
					String link = subject.getDownlink().replace("install_", "installnew_");
					subject.setIsNewDb(true);
					DownloadLogic.newInstance().download(subject.getName(), link, true);
					startActivity(new Intent(getActivity(),DownloadActivity.class));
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

		int ret = MainApplication.getInstance().tikuValidate();
		if(ret == 1){
			Toast.makeText(getActivity().getBaseContext(), "您尚未激活题库，无法使用此功能！", Toast.LENGTH_LONG).show();
			startActivity(new Intent(getActivity(),ValidateBuyActivity.class));
			return false;
		}else if(ret == 2){
			Toast.makeText(getActivity().getBaseContext(), "您的题库已过期，请重新购买！", Toast.LENGTH_LONG).show();
			startActivity(new Intent(getActivity(),ValidateBuyActivity.class));
			return false;
		}

		return true;
	}

    /**
     * Zhukao rows 4 to 6 sit one place after the equivalent rows in the other
     * list. The download row is at 3 or 4, matching pos in getView.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position == 0) {
            startActivity(new Intent(getActivity(), SubjectActivity.class));
        } else if (position == 1) {
            if (enter()) {
                // Passes the row's label to the exam settings screen, and only after enter
                // succeeds.
                KSSettingActivity.actionLaunch(getActivity(), adapter.getItem(position));
            }
        } else if (position == 2) {
            startActivity(new Intent(getActivity(), SetActivity.class));
        } else if (position == 3) {
            if (!MainApplication.ZHUKAO_VERSION()) {
                startActivity(new Intent(getActivity(), DownloadActivity.class));
            } else {
                startActivity(new Intent(getActivity(), AboutActivity.class));
            }
        } else if (position == 4) {
            if (!MainApplication.ZHUKAO_VERSION()) {
				Toast.makeText(getActivity(), "正在检测版本，请稍候……", Toast.LENGTH_LONG).show();
                getParent().getVersion();
            } else {
                startActivity(new Intent(getActivity(), DownloadActivity.class));
            }
        } else if (position == 5) {
            if (!MainApplication.ZHUKAO_VERSION()) {
                startActivity(new Intent(getActivity(), DataRecoveryActivity.class));
            } else {
				Toast.makeText(getActivity(), "正在检测版本，请稍候……", Toast.LENGTH_LONG).show();
                getParent().getVersion();
            }
        } else if (position == 6) {
            if (!MainApplication.ZHUKAO_VERSION()) {
                // Rows 6 and 7 broadcast the same sync action, each marked by a different extra,
                // "clear" or "toast", set to true.
                Intent intent = new Intent("com.zkstar.action_sync_record");
                intent.putExtra("clear", true);
                getParent().sendBroadcast(intent);
            } else {
                startActivity(new Intent(getActivity(), DataRecoveryActivity.class));
            }
        } else if (position == 7) {
            Intent intent = new Intent("com.zkstar.action_sync_record");
            intent.putExtra("toast", true);
            getParent().sendBroadcast(intent);
        } else if (position == 8) {
            PrivacyActivity.actionLaunch(getActivity(), 2);
        } else if (position == 9) {
            PrivacyActivity.actionLaunch(getActivity(), 1);
        }
    }
	
	@Override
	public void onResume() {
		// Refreshing before the list shows again updates the download count badge after the user
		// returns from another screen.
		adapter.notifyDataSetChanged();
		super.onResume();
	}
	
	class MoreAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return more.length;
		}

		@Override
		public String getItem(int position) {
			return more[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if(convertView==null){
				convertView=LayoutInflater.from(getActivity().getBaseContext()).inflate(R.layout.item_fragment_more2, null);
				holder=new ViewHolder();
				holder.tvMore=(TextView)convertView.findViewById(R.id.tv_more);
				holder.tvCount=(TextView)convertView.findViewById(R.id.tv_download_count);
				convertView.setTag(holder);
			}else{
				holder=(ViewHolder)convertView.getTag();
			}
			holder.tvMore.setText(getItem(position));
			// The badge is hidden first on every bind so that a recycled view never keeps a count
			// from another row.
			holder.tvCount.setVisibility(View.GONE);
			// Example: with ZHUKAO_VERSION true, pos becomes 4, and with 2 queued downloads that
			// row shows "2"; a count of 0 leaves the badge hidden.
			int pos=3;			
			if(MainApplication.ZHUKAO_VERSION()){
				pos++;
			}
			if(position==pos){
				int count=DownloadLogic.newInstance().getDownloads().size();
				if(count>0){
					holder.tvCount.setVisibility(View.VISIBLE);
					holder.tvCount.setText(String.valueOf(count));
				}
			}
			return convertView;
		}
		
		class ViewHolder{
			TextView tvMore;
			TextView tvCount;
		}
		
	}

	class BaseReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// The filter's action is getClass().getName(), which equals
			// FragmentMore.class.getName() for this class; the toast names the finished download
			// from the "name" extra.
			if(intent.getAction().equals(FragmentMore.class.getName())){
				Toast.makeText(getActivity(), getString(R.string.download_end,intent.getStringExtra("name")), Toast.LENGTH_LONG).show();
				// adapter stays null until onCreateView runs, but the receiver is registered
				// earlier, in onCreate.
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}
	
	private void registReceiver(){
		baseReceiver = new BaseReceiver();
	    IntentFilter filter = new IntentFilter(getClass().getName());
	    getActivity().registerReceiver(baseReceiver, filter);
	}
	
	private void unregistReceiver(){
		// Clearing the field after unregistering makes a second call do nothing instead of
		// unregistering twice.
		if (baseReceiver != null) {
			getActivity().unregisterReceiver(baseReceiver);
			baseReceiver = null;
		}
	}

	@Override
	public void onDestroy() {
		unregistReceiver();
		super.onDestroy();
	}

	@Override
	public void cancel() {

	}

	@Override
	public void dismiss() {

	}
}
