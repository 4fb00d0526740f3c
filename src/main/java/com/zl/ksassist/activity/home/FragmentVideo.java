/*
 * Shows a single list row titled from the fragment's "title" argument. A tap on it runs subject
 * checks before opening videos. In order, a missing current subject leads to subject selection, an
 * active download gives a toast, and a library that needs downloading asks for confirmation
 * through HomeActivity's dialog. Only after all of these does the video library version check run.
 * That check shows the parent's progress indicator, and its callback hides it and opens the video
 * category screen for the "index" argument. Unlike the question fragments, there is no purchase
 * check on the subject id.
 */
package com.zl.ksassist.activity.home;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.zl.ksassist.activity.category.VideoCategoryInfoActivity;
import com.zl.ksassist.activity.download.DownloadActivity;
import com.zl.ksassist.activity.download.DownloadLogic;
import com.zl.ksassist.activity.subject.Subject;
import com.zl.ksassist.activity.subject.SubjectActivity;
import com.zl.ksassist.util.FileUtil;
import com.zl.ksassist.video.VideoVersionUtil;

import java.util.ArrayList;
import java.util.List;

public class FragmentVideo extends Fragment implements AdapterView.OnItemClickListener {
    /**
     * Holds the one label that YatiAdapter shows; the adapter's count and items come straight from
     * this list.
     */
    private List<String> yatiArr = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        // The arguments must hold a "title" string, and the "index" key is read again on click.
        // The list outlives the view, so a recreated view starts it anew.
        yatiArr.clear();
        yatiArr.add(bundle.getString("title"));
        final View view = inflater.inflate(R.layout.fragment_yati, null);
        ListView lvYati = (ListView) view.findViewById(R.id.lv_yati);
        YatiAdapter adapter = new YatiAdapter();
        lvYati.setAdapter(adapter);
        lvYati.setOnItemClickListener(this);
        return view;
    }

    /**
     * The cast is unchecked; the host must be HomeActivity, which supplies the dialog and progress
     * helpers used on click.
     */
    public HomeActivity getParent() {
        return (HomeActivity) getActivity();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final Subject curSubject = MainApplication.getInstance().getCurrentSubject();
        if (curSubject == null) {
            Toast.makeText(getActivity(), R.string.no_lib, Toast.LENGTH_LONG).show();
            startActivity(new Intent(getActivity(), SubjectActivity.class));
            return;
        }

        if(MainApplication.getInstance().isDownloading(curSubject)) {
            Toast.makeText(getActivity(), getString(R.string.tip_lib_downloading, MainApplication.getInstance().getCurrentSubject().getName()), Toast.LENGTH_LONG).show();
            return;
        }

        if(MainApplication.getInstance().needToDownload(curSubject)) {
            getParent().showAlertDialog(getString(R.string.tip), getString(R.string.tip_download_lib, curSubject.getName()), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The positive button acts only with a non-empty local route; with none it
                    // just dismisses. For example, a route ending in lib.zip deletes lib.db, and
                    // install_ in the link becomes installnew_ before the download is queued and
                    // the download screen opens.
                    if(!TextUtils.isEmpty(curSubject.getLocalRoute())){ //删除旧的本地数据库
                        FileUtil.deleteFileByName(curSubject.getLocalRoute().replace(".zip",".db"));
                        String downloadLink = curSubject.getDownlink().replace("install_","installnew_");
                        // Marks the captured Subject before the download starts, so later readers
                        // of this object see the flag.
                        curSubject.setIsNewDb(true);
                        DownloadLogic.newInstance().download(curSubject.getName(), downloadLink, true);
                        startActivity(new Intent(getActivity(), DownloadActivity.class));
                    }
                    dialog.dismiss();
                }
            },new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            return;
        }

        // The progress stays visible until VersionCallback.onEnd runs. False is passed through as
        // given to showProgress.
        getParent().showProgress("正在升级视频库...", false);
        // The check is keyed by the current subject's id together with the "index" argument from
        // this fragment's Bundle.
        VideoVersionUtil.checkVersion(curSubject.getId(), getArguments().getString("index"), new VideoVersionUtil.VersionCallback() {
            @Override
            public void onEnd() {
            getParent().dismissProgress();
                // "index" is read from the arguments again when the callback fires, rather than
                // captured before the check started.
                VideoCategoryInfoActivity.actionLaunch(getActivity(),getArguments().getString("index"));
            }
        });

    }

    class YatiAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return yatiArr.size();
        }

        @Override
        public String getItem(int position) {
            return yatiArr.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses rows through the ViewHolder stored as the view tag, so child lookups run only on
         * first inflation. The count text is always hidden.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity().getBaseContext()).inflate(R.layout.item_fragment_more2, null);
                holder = new ViewHolder();
                holder.tvMore = (TextView) convertView.findViewById(R.id.tv_more);
                holder.tvCount = (TextView) convertView.findViewById(R.id.tv_download_count);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.tvMore.setText(getItem(position));
            holder.tvCount.setVisibility(View.GONE);
            return convertView;
        }

        class ViewHolder {
            TextView tvMore;
            TextView tvCount;
        }
    }
}
