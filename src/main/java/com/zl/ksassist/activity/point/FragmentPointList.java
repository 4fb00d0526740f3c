/*
 * Fragment whose single "next" button opens PointListActivity only when enter() allows it. enter()
 * checks the current subject and blocks navigation when none is selected, when its library is
 * still downloading, or when it needs a download. In the last case it asks the hosting
 * HomeActivity to show a confirm dialog that can start a fresh download and open the download
 * screen.
 */
package com.zl.ksassist.activity.point;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.zl.ksassist.MainApplication;
import com.zl.ksassist.R;
import com.zl.ksassist.activity.download.DownloadActivity;
import com.zl.ksassist.activity.download.DownloadLogic;
import com.zl.ksassist.activity.home.HomeActivity;
import com.zl.ksassist.activity.subject.Subject;
import com.zl.ksassist.activity.subject.SubjectActivity;
import com.zl.ksassist.util.FileUtil;

public class FragmentPointList extends Fragment {
    public FragmentPointList() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View mRoot = inflater.inflate(
                R.layout.fragment_point_layout, container, false);
        mRoot.findViewById(R.id.button_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (enter()) {
                    startActivity(new Intent(getActivity().getBaseContext(), PointListActivity.class));
                }
            }
        });
        return mRoot;
    }

    /**
     * Assumes this fragment is hosted by HomeActivity; any other host makes the cast throw
     * ClassCastException.
     */
    private HomeActivity getParent() {
        return (HomeActivity) getActivity();
    }

    /**
     * Returns true only when a subject is selected, is not downloading and needs no download;
     * every other branch shows feedback and returns false.
     */
    private boolean enter() {
        final Subject curSubject = MainApplication.getInstance().getCurrentSubject();
        if (curSubject == null) {
            Toast.makeText(getActivity(), R.string.no_lib, Toast.LENGTH_LONG).show();
            startActivity(new Intent(getActivity(), SubjectActivity.class));
            return false;
        }

        if (MainApplication.getInstance().isDownloading(curSubject)) {
            Toast.makeText(getActivity(),
                    getString(R.string.tip_lib_downloading, MainApplication.getInstance().getCurrentSubject().getName()), Toast.LENGTH_LONG).show();
            return false;
        }

        //需要下载
        if (MainApplication.getInstance().needToDownload(curSubject)) {
            getParent().showAlertDialog(getString(R.string.tip),
                    getString(R.string.tip_download_lib, curSubject.getName()),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Acts only when the subject has a local route. For example, a route
                            // of "a/lib.zip" deletes "a/lib.db" and downloads from the link with
                            // "install_" changed to "installnew_", marking the subject as a new
                            // database. With an empty route the confirm button only dismisses the
                            // dialog.
                            if (!TextUtils.isEmpty(curSubject.getLocalRoute())) {
                                FileUtil.deleteFileByName(curSubject.getLocalRoute().replace(".zip", ".db"));
                                String downloadUrl = curSubject.getDownlink().replace("install_", "installnew_");
                                curSubject.setIsNewDb(true);
                                DownloadLogic.newInstance().download(curSubject.getName(), downloadUrl, true);
                                startActivity(new Intent(getActivity(), DownloadActivity.class));
                            }
                            dialogInterface.dismiss();
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
            // Returns false even when the user will confirm, because the dialog is asynchronous;
            // navigation does not follow the download.
            return false;
        }

        return true;
    }
}
