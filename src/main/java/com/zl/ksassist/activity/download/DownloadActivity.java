/*
 * Lists the running downloads held by the DownloadLogic singleton and keeps them refreshed until
 * none remain. A Handler polls the shared list every second, redrawing the adapter or calling
 * doFinish once the list is empty; onRefresh redraws on demand. Each row shows the name, percent
 * and size text from DownloadEntity, plus a retry button for failed entries that queues the
 * download again. Closing the screen sends a broadcast so that other screens can react.
 */
package com.zl.ksassist.activity.download;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zl.ksassist.R;
import com.zl.ksassist.activity.base.SecondaryBaseActivity;

public class DownloadActivity extends SecondaryBaseActivity {
	private DownloadAdapter adapter;
	private ListView lvDownload;
	private DownloadLogic logic;
	private Handler handler = new Handler();
	/**
	 * Reschedules itself each second; the loop stops once adapter is null after onDestroy, or once
	 * the list is empty and doFinish is called.
	 */
	private Runnable notifyer = new Runnable() {
		@Override
		public void run() {
			if (adapter != null) {
				if (logic.getDownloads().size() == 0) {
					doFinish();
					return;
				}
				adapter.notifyDataSetChanged();
				handler.postDelayed(notifyer, 1000);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logic = DownloadLogic.newInstance();

		// Reuses the practice layout; its back button is hidden and the download tip is shown at
		// the end of onCreate.
		setContentView(R.layout.activity_practice);
		initTitleBar(getString(R.string.download_ing));

		lvDownload = (ListView) findViewById(R.id.lv_practice);
		adapter = new DownloadAdapter();
		lvDownload.setAdapter(adapter);

		// The first poll comes after 2 s, then notifyer repeats every 1 s.
		handler.postDelayed(notifyer, 2000);

		findViewById(R.id.btn_back).setVisibility(View.GONE);
		findViewById(R.id.tip_down).setVisibility(View.VISIBLE);
	}

	@Override
	protected void onRefresh(Intent data) {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onDestroy() {
		// Nulling the adapter is what stops notifyer from posting itself again.
		adapter = null;
		super.onDestroy();
	}
	
	class DownloadAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Reads the live shared list on each call, so the rows follow whatever DownloadLogic
			// adds or removes.
			return logic.getDownloads().size();
		}

		@Override
		public DownloadEntity getItem(int position) {
			return logic.getDownloads().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.download_view, null);

				holder = new ViewHolder();
				holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
				holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress_bar);
				holder.tvProgress = (TextView) convertView.findViewById(R.id.tv_size);
				holder.redownload = (Button) convertView.findViewById(R.id.btn_retry);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.tvName.setText(getItem(position).getName());
			holder.progressBar.setProgress(getItem(position).getProgress());
			holder.tvProgress.setText(getItem(position).getTvProgress());
			// The tag carries the row's entity, so the single shared retryClick knows which
			// download to restart.
			holder.redownload.setTag(getItem(position));
			holder.redownload.setOnClickListener(retryClick);
			// A curSize of -1 is the failure marker set by DownloadLogic.callback, so retry is
			// offered only for failed downloads.
			holder.redownload.setVisibility(getItem(position).getCurSize() == -1 ? View.VISIBLE : View.GONE);

			return convertView;
		}

		class ViewHolder {
			TextView tvName;
			ProgressBar progressBar;
			TextView tvProgress;
			Button redownload;
		}
	}

	private View.OnClickListener retryClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Removes the failed entity, then download with add=true builds a new entity with a
			// new indicator and appends it to the end of the list.
			DownloadEntity ent = (DownloadEntity) v.getTag();
			logic.getDownloads().remove(ent);
			logic.download(ent.getName(), ent.getRemoteRoute(), true);
		}
	};
	
	@Override
	public void finish() {
		super.finish();
		// Sent after closing, so receivers registered for this action learn that the download
		// screen has gone.
		sendBroadcast(new Intent("com.zl.ksassist.backkfromdownload"));
	}
}
