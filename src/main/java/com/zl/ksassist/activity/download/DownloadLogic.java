/*
 * Queues database package downloads and installs them once they arrive. download and downloadLast
 * derive a local ".tmp" route from the part of the URL after "installnew_", create its
 * directories, add a DownloadEntity to the shared list and hand a UDRequest to the
 * DownloadChannel. callback matches the result to the entity by indicator, then renames, unzips
 * and deletes the database and image archives and removes the entity. For the main route it also
 * adds columns to the database. Failures mark the entity with curSize -1, and download,
 * downloadLast and callback each broadcast so the screens refresh.
 */
package com.zl.ksassist.activity.download;

import SQLite3.Database;

import android.content.Intent;
import android.text.TextUtils;

import com.zl.ksassist.MainApplication;
import com.zl.ksassist.activity.home.HomeActivity;
import com.zl.ksassist.db.DatabaseUtil;
import com.zl.ksassist.network.http.file.DownloadChannel;
import com.zl.ksassist.network.http.file.UDCallback;
import com.zl.ksassist.network.http.file.UDRequest;
import com.zl.ksassist.util.FileUtil;

import java.util.ArrayList;
import java.util.List;

public class DownloadLogic implements UDCallback {
	/**
	 * Created lazily in newInstance; its downloads list is shared by all callers, including
	 * DownloadActivity's adapter.
	 */
	private static DownloadLogic instance;
	public DownloadChannel downloadChannel = new DownloadChannel(2);
	private List<DownloadEntity> downloads = new ArrayList<DownloadEntity>();

	private DownloadLogic() {
	}

	public synchronized static DownloadLogic newInstance() {
		if (instance == null) {
			instance = new DownloadLogic();
		}

		return instance;
	}

	public List<DownloadEntity> getDownloads() {
		return downloads;
	}

	private static boolean hasParentSegment(String route) {
		// Splits on both slash and backslash so that a ".." segment in either style is found;
		// download and downloadLast return early for such routes.
		for (String part : route.split("[/\\\\]")) {
			if ("..".equals(part))
				return true;
		}
		return false;
	}

	public boolean isDownloading(String url){
		for (int i = 0; i < downloads.size(); i++) {
			// Also matches the "installnew_" form of the URL, since download accepts only URLs
			// containing "installnew_".
			if(downloads.get(i).getRemoteRoute().equals(url)||downloads.get(i).getRemoteRoute().equals(url.replace("install_", "installnew_")))
				return true;
		}
		return false;
	}

	public void download(String name,String url,boolean add) {
		if(TextUtils.isEmpty(url))
			return;
		url= (url).indexOf("http://")==0?(url).replace("http://", "https://"):(url);
		int index = url.indexOf("installnew_");
		String strLocalUrl = url;
		// 11 is the length of "installnew_" and -4 drops a four-character extension, so
		// ".../installnew_abc.zip" becomes "abc/MedicalDB.zip.tmp".
		strLocalUrl = strLocalUrl.substring(index+11, strLocalUrl.length()-4) + "/" + "MedicalDB.zip.tmp";
		if(index==-1) 
			return;
		if(hasParentSegment(strLocalUrl))
			return;
		// create every parent directory of the local route
		String path[] = strLocalUrl.split("/");
		String tmp="";
		// Skips the last segment, the file name, so "a/b/MedicalDB.zip.tmp" creates "a" and then
		// "a/b".
		for (int i = 0; i < path.length-1; i++) {
			if(i>0)
				tmp+="/";
			tmp+=path[i];
			FileUtil.initDir(FileUtil.appendBase(tmp));
		}
		// The start time in ms becomes the indicator that callback matches on.
		downloadTime = System.currentTimeMillis();
		DownloadEntity ent = new DownloadEntity(name, strLocalUrl, url, downloadTime+"");
		// With add false the transfer still starts, but the entity is not listed, so callback
		// cannot find it.
		if(add){
			downloads.add(ent);
		}
		MainApplication.getContext().sendBroadcast(
				new Intent(DownloadActivity.class.getName()));
		System.out.println("local:" + strLocalUrl + "; remote:" + url);
		
		UDRequest req = new UDRequest(strLocalUrl, url, ent.getIndicator(), this, ent);
		downloadChannel.request(req);
	}
	long downloadTime = 0;
	long downloadLastTime = 0;
	public void downloadLast(String name,String url,boolean add) {
		if(TextUtils.isEmpty(url))
			return;
		int index = url.indexOf("installnew_");
		String strLocalUrl = url;
		// Same route as download but under a "new" subfolder, e.g. "abc/new/MedicalDB.zip.tmp";
		// here the URL is not rewritten to https.
		strLocalUrl = strLocalUrl.substring(index+11, strLocalUrl.length()-4) + "/new/" + "MedicalDB.zip.tmp";
		if(index==-1) 
			return;
		if(hasParentSegment(strLocalUrl))
			return;
		// create every parent directory of the local route
		String path[] = strLocalUrl.split("/");
		String tmp="";
		for (int i = 0; i < path.length-1; i++) {
			if(i>0)
				tmp+="/";
			tmp+=path[i];
			FileUtil.initDir(FileUtil.appendBase(tmp));
		}
		downloadLastTime = System.currentTimeMillis();
		DownloadEntity ent = new DownloadEntity(name, strLocalUrl, url, downloadLastTime+"");
		if(add){
			downloads.add(ent);
		}
		MainApplication.getContext().sendBroadcast(
				new Intent(DownloadActivity.class.getName()));
		
		UDRequest req = new UDRequest(strLocalUrl, url, ent.getIndicator(), this, ent);
		downloadChannel.request(req);
	}

	@Override
	public synchronized void callback(String indicator, int code, byte[] data) {
		for (int i = 0; i < downloads.size(); i++) {
			if (indicator.equals(downloads.get(i).getIndicator())) { // 仅操作一个任务
				if (code == 0) {
					if(!downloads.get(i).getLocalRoute().endsWith("/new/MedicalDB.zip.tmp")){
						DownloadEntity ent = downloads.get(i);
						// Dropping ".tmp" gives "abc/MedicalDB.zip", the name the finished archive
						// is renamed to.
						String strLocalUrlDB = ent.getLocalRoute().substring(0, ent.getLocalRoute().length()-4);
						FileUtil.renameFile(ent.getLocalRoute(),strLocalUrlDB);		
						String filePathDB = FileUtil.getFileByName(strLocalUrlDB).getAbsolutePath();
						// Creates a sign_new_db.txt marker next to the archive.
						FileUtil.newFileByName(strLocalUrlDB.replace("MedicalDB.zip", "sign_new_db.txt"));
						try {
							FileUtil.unZip(filePathDB,FileUtil.getFileByName(strLocalUrlDB).getParent());							
							FileUtil.deleteFileByRoute(filePathDB);
							// The entity leaves the list only after the database archive has been
							// extracted and deleted.
							downloads.remove(i);                                      
							{
								//解压图片包
								String strLocalUrlImages = strLocalUrlDB.substring(0,strLocalUrlDB.length()-13) + "/" + "images.zip";
								String filePathImages = FileUtil.getFileByName(strLocalUrlImages).getAbsolutePath();
								FileUtil.unZip(filePathImages,FileUtil.getFileByName(strLocalUrlImages).getParent());
								FileUtil.deleteFileByRoute(filePathImages);
							}
							Database temp;
							temp = new Database();
							// Opens the extracted MedicalDB.db, adds three columns with defaults
							// and empties tQueLog.
							temp.open(FileUtil.getFileByName(strLocalUrlDB.replace(".zip", ".db")).getPath(), 2);
							temp.exec("alter table "+DatabaseUtil.QueType()+" add count integer default 20", null);
							temp.exec("alter table tCate add remark nvarchar default '1'", null);
							temp.exec("alter table tQueLog add queCount integer default 0", null);
							temp.exec("delete from tQueLog ",null);
							temp.close();
						} catch (Exception e) {
							e.printStackTrace(); 
							ent.setCurSize(-1);
							ent.setSuccess(false);
						}
					} else {
						DownloadEntity ent = downloads.get(i);
						String strLocalUrlDB = ent.getLocalRoute().substring(0, ent.getLocalRoute().length()-4);
						FileUtil.renameFile(ent.getLocalRoute(),strLocalUrlDB);
						// Deletes any existing MedicalDB.db in the new folder before the archive
						// is extracted there.
						FileUtil.deleteFileByName(strLocalUrlDB.replace("zip", "db"));
						String filePathDB = FileUtil.getFileByName(strLocalUrlDB).getAbsolutePath();
						try {
							FileUtil.unZip(filePathDB,FileUtil.getFileByName(strLocalUrlDB).getParent());							
							FileUtil.deleteFileByRoute(filePathDB);
							downloads.remove(i);
							{
								//解压图片包
								String strLocalUrlImages = strLocalUrlDB.substring(0,strLocalUrlDB.length()-13) + "/" + "images.zip";
								String filePathImages = FileUtil.getFileByName(strLocalUrlImages).getAbsolutePath();
								// The images archive is extracted into the parent of the new
								// folder's path, not into the new folder.
								FileUtil.unZip(filePathImages,FileUtil.getFileByName(strLocalUrlDB.substring(0,strLocalUrlDB.length()-13)).getParent());
								FileUtil.deleteFileByRoute(filePathImages);
							}
						} catch (Exception e) {
							e.printStackTrace();
							ent.setCurSize(-1);
							ent.setSuccess(false);
						}
					}
				} else {
					// A non-zero code keeps the entity listed with curSize -1, so DownloadActivity
					// shows its retry button.
					downloads.get(i).setCurSize(-1);
					downloads.get(i).setSuccess(false);
				}

				break;
			}
		}
		
		// Both screens are told after each callback, whether it succeeded, failed or matched
		// nothing.
		MainApplication.getContext().sendBroadcast(
				new Intent(DownloadActivity.class.getName()));
		MainApplication.getContext().sendBroadcast(
				new Intent(HomeActivity.class.getName()));
	}
}
