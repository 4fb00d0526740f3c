/*
 * Repairs the current subject's local question database: it backs up MedicalDB.db to
 * MedicalDBCopy.db, uses a freshly downloaded new/MedicalDB.db to add missing tables and columns
 * to the copy and refill most of its tables, carries the user's answer columns of tQue across, and
 * then copies the repaired copy back over MedicalDB.db. The repair button starts dataRecovery on a
 * background thread. That thread and its helpers write the shared fields text, text1, progress and
 * msg.what, then post empty messages whose code selects a branch in handler. The handler reads
 * those fields on the main thread to update the labels, the progress bar and toasts. onCreate and
 * onClick offer the download first through downNewDb, and a marker file sign_new_db.txt in the
 * subject folder must exist before either a download or a repair goes ahead.
 */
package com.zl.ksassist.activity.datarecovery;

import SQLite3.Database;
import SQLite3.TableResult;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zl.ksassist.MainApplication;
import com.zl.ksassist.R;
import com.zl.ksassist.activity.base.SecondaryBaseActivity;
import com.zl.ksassist.activity.download.DownloadActivity;
import com.zl.ksassist.activity.download.DownloadLogic;
import com.zl.ksassist.activity.subject.Subject;
import com.zl.ksassist.db.TableType;
import com.zl.ksassist.db.TypeData;
import com.zl.ksassist.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataRecoveryActivity extends SecondaryBaseActivity implements View.OnClickListener {

    private ProgressBar bar;
    private Button btn;
    private TextView textView;
    private TextView textView1;

    /**
     * Used only for its what field as a shared status code: every post is
     * handler.sendEmptyMessage(msg.what), which sends a new message carrying that int, so this
     * object is never posted itself.
     */
    private Message msg = new Message();
    /**
     * These three fields are written on the worker thread and read when handler processes a
     * message, so the screen shows the values they hold at handling time, not at posting time.
     */
    private int progress = 0;
    private String text = "";
    private String text1 = "";
    /**
     * Read once when the activity object is built, so a later subject change is not seen here; it
     * may be null, which every entry point checks.
     */
    private Subject curSubject = MainApplication.getInstance().getCurrentSubject();

    /**
     * Handler() with no Looper argument binds to the thread that builds the activity, the main
     * thread, so handleMessage may touch views; codes 0 to 6 choose the branch, and 3, 4 and 5
     * only show toasts.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                textView.setText(text);
                textView1.setText(text1);
                bar.setProgress(progress);

                // The finished label doubles as the button caption, and onClick tests that caption
                // to decide between finishing the activity and starting a new repair.
                if ("修复完成".equals(text)) {
                    btn.setEnabled(true);
                    btn.setText(text);
                }
            } else if (msg.what == 1) {
                textView.setText("修复失败");
                textView1.setText("");
                bar.setProgress(progress);
            } else if (msg.what == 2) {
                textView.setText("备份失败");
                textView1.setText("");
            } else if (msg.what == 3) {
                Toast.makeText(MainApplication.getContext(), "请确定已下载最新库！",
                        Toast.LENGTH_LONG).show();
            } else if (msg.what == 4) {
                Toast.makeText(getBaseContext(), "请选择科目！", Toast.LENGTH_LONG).show();
            } else if (msg.what == 5) {
                Toast.makeText(MainApplication.getContext(), "请确定科目是否下载！",
                        Toast.LENGTH_LONG).show();
            } else if (msg.what == 6) {
                Toast.makeText(getBaseContext(), "修复失败！",
                        Toast.LENGTH_LONG).show();
                textView.setText("修复失败");
                textView1.setText("");
                bar.setProgress(progress);
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_recovery);
        initTitleBar(getString(R.string.data_recovery));

        bar = (ProgressBar) findViewById(R.id.progressbar_updown);
        textView = (TextView) findViewById(R.id.progress_tx);
        textView1 = (TextView) findViewById(R.id.progress_tx1);
        btn = (Button) findViewById(R.id.data_recovery_btn);
        btn.setOnClickListener(this);
        // The first listener starts the download only when the subject has the sign_new_db.txt
        // marker. The second deletes any previously downloaded new database, so a later repair has
        // to ask for a fresh download.
        showAlertDialog(getString(R.string.tip), "数据修复必须下载最新题库，是否下载最新题库！", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (curSubject == null) {
                    Toast.makeText(getBaseContext(), "请选择科目！", Toast.LENGTH_LONG).show();
                    return;
                }
                // A missing marker file marks an old-format database, which is reported as not
                // needing repair instead of being downloaded.
                if (FileUtil.getFileByName(curSubject.getKey() + "/sign_new_db.txt").exists()) {
                    downNewDb();
                } else {
                    Toast.makeText(getBaseContext(), "旧版数据库无需更新修复！", Toast.LENGTH_LONG).show();
                }
                dialog.dismiss();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (curSubject == null) {
                    Toast.makeText(getBaseContext(), "请选择科目！", Toast.LENGTH_LONG).show();
                    return;
                }
                // The null check comes before exists() because getFileByName is called again for
                // each use rather than kept in a variable.
                if (FileUtil.getFileByName(curSubject.getKey() + "/new/MedicalDB.db") != null && FileUtil.getFileByName(curSubject.getKey() + "/new/MedicalDB.db").exists()) {
                    FileUtil.getFileByName(curSubject.getKey() + "/new/MedicalDB.db").delete();
                }
                dialog.dismiss();
            }

        });

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            doBack(true);
            return;
        } else if (v.getId() == R.id.data_recovery_btn) {
            // After a successful repair the handler has set the caption to the finished text, so
            // this press saves the current subject and closes the screen instead of repairing
            // again.
            if ("修复完成".equals(btn.getText())) {
                MainApplication.getInstance().saveCurrentSubject(MainApplication.getInstance().getCurrentSubject());
                doFinish();
                return;
            } else {
                if (curSubject == null) {
                    Toast.makeText(getBaseContext(), "请选择科目！", Toast.LENGTH_LONG).show();
                    return;
                }
                // The same marker check as in onCreate: without sign_new_db.txt no repair thread
                // is started.
                if (!FileUtil.getFileByName(curSubject.getKey() + "/sign_new_db.txt").exists()) {
                    Toast.makeText(getBaseContext(), "旧版数据库无需更新修复！", Toast.LENGTH_LONG).show();
                    return;
                }
                // The thread sets code 0 first so that progress posts refresh the labels.
                // dataRecovery returns early without posting on codes 1, 3 and 6, and the final
                // post here delivers them. On success it delivers 0 with the finished text, which
                // re-enables the button.
                Thread thread = new Thread(){
                    @Override
                    public void run() {
                        msg.what = 0;
                        dataRecovery();
                        handler.sendEmptyMessage(msg.what);
                    }
                };
                // Without a downloaded new database the user is asked to download it; otherwise
                // the button is disabled so a second tap cannot start a second thread while the
                // first runs.
                if (!(FileUtil.getFileByName(curSubject.getKey() + "/new/MedicalDB.db") != null && FileUtil.getFileByName(curSubject.getKey() + "/new/MedicalDB.db").exists())) {
                    showAlertDialog(getString(R.string.tip), "数据修复必须下载最新题库，是否确定下载最新题库！", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            downNewDb();
                            dialog.dismiss();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }

                    });
                } else {
                    btn.setText("正在修复……");
                    btn.setEnabled(false);
                    thread.start();
                }
            }
        }
        // Reached only for the repair-button paths that did not return, so the back button and the
        // finish case skip the base handling.
        super.onClick(v);
    }

    /****************************************
     * 数据修复: 1.备份数据， 2.备份后的数据库保留用户答题数据， 3.恢复数据，拷贝到科目目录下
     *
     ****************************************/
    private void dataRecovery() {
        // Each precondition failure posts its own code: 4 for no subject, and 5 when the subject
        // folder holds no MedicalDB.db to repair.
        if (curSubject == null) {
            msg.what = 4;
            handler.sendEmptyMessage(msg.what);
            return;
        }

        /**
         * 检查老版本数据库是否存在
         */
        if (!FileUtil.getFileByName(curSubject.getKey() + "/MedicalDB.db").exists()) {
            msg.what = 5;
            handler.sendEmptyMessage(msg.what);
            return;
        }

        /**
         * 检查是否下载新版本数据库
         */
        Database oldDB, newDB;

        // A null result only sets code 3; the final post in the thread started by onClick delivers
        // the toast.
        newDB = MainApplication.getInstance().getDatabaseByName("/new/MedicalDB.db");
        if (newDB == null) {
            msg.what = 3;
            return;
        }

        // A leftover copy from an earlier run is removed so the backup starts from the current
        // MedicalDB.db.
        if (FileUtil.newFileByName(curSubject.getKey() + "/MedicalDBCopy.db").exists()) {
            FileUtil.getFileByName(curSubject.getKey() + "/MedicalDBCopy.db").delete();
        }
        text = "正在备份数据库";
        text1="";
        // Posts code 0 so the backup label shows; copyFile then posts byte progress under the same
        // code.
        handler.sendEmptyMessage(msg.what);
        // copyFile gives -1 when the source is missing or an IOException occurs, and that case is
        // shown as backup failed with code 2.
        if (-1 == copyFile(curSubject.getKey() + "/MedicalDB.db",
                curSubject.getKey() + "/MedicalDBCopy.db")) {
            msg.what = 2;
            handler.sendEmptyMessage(msg.what);
            return;
        }
        text = "数据备份完成";
        handler.sendEmptyMessage(msg.what);

        /**
         * 获得老版本数据库
         */
        oldDB = MainApplication.getInstance().getDatabaseByName(
                "/MedicalDBCopy.db");

        // oldDB is opened on the copy, so all schema and data changes below go to
        // MedicalDBCopy.db. Work continues only when the copy has a sysConfig table. Otherwise the
        // method returns with code 0, and the final post only refreshes the labels without the
        // finished text.
        if(tabbleIsExist("sysConfig",oldDB)){

            int curTableIndex = 1;
            progress=0;
            text = "开始数据修复";
            handler.sendEmptyMessage(msg.what);
            // Adds tables and columns that exist only in the new database to the copy, so the
            // later inserts, which use the new database's column names, find every column.
            if (-1 == compareOldDBAndNewDB(oldDB, newDB)) {
                msg.what = 1;
                return;
            }

            List<TableType> oldTableTypes = new ArrayList<TableType>();
            // Table names are read only after the schema step, so tables that step created are
            // part of the loop.
            if (-1 == getTableNameAndTypeInfo(oldDB, oldTableTypes)) {
                msg.what = 1;
                handler.sendEmptyMessage(msg.what);
                return;
            }
            try {
                // Clears every autoincrement counter in the copy; the sqlite_sequence rows are
                // replaced from the new database after the loop.
                oldDB.exec("update sqlite_sequence set seq = 0 ", null);
            }catch (SQLite3.Exception e){
                e.printStackTrace();
                msg.what =1;
                handler.sendEmptyMessage(msg.what);
                return;
            }
            // tQue is merged by updateTQueData; tQueLog and ConfigTable keep the copy's rows;
            // sqlite_sequence waits until after the loop. Every other table is emptied in the copy
            // and refilled from the new database. curTableIndex numbers the label, so the first
            // table handled shows "修复表1".
            for (int i = 0; i <= oldTableTypes.size() - 1; i++) {

                text="修复表"+curTableIndex;
                text1="";
                progress=0;
                if ("tQue".equalsIgnoreCase(oldTableTypes.get(i).getTableName())) {
                    curTableIndex++;
                    if (-1 == updateTQueData(oldDB, newDB)) {
                        msg.what = 6;
                        return;
                    }
                    msg.what = 0;
                } else if (!"tQueLog".equalsIgnoreCase(oldTableTypes.get(i).getTableName()) &&
                        !"ConfigTable".equalsIgnoreCase(oldTableTypes.get(i).getTableName()) &&
                        !"sqlite_sequence".equalsIgnoreCase(oldTableTypes.get(i).getTableName())) {
                    curTableIndex++;
                    List<TypeData> typeDatas = new ArrayList<TypeData>();
                    //获取表中列信息
                    int result = getAllTypeByTable(newDB, oldTableTypes.get(i).getTableName(), typeDatas);
                    // Each step runs only while result is 0: read the new table's columns, read
                    // its rows, empty the copy's table, then insert only when the new table had
                    // rows. A table that is empty in the new database is therefore left empty in
                    // the copy.
                    if (result == 0) {
                        result = getOneTableValue(newDB, oldTableTypes.get(i).getTableName(), typeDatas);
                    }
                    if (result == 0) {
                        result = deleteTableData(oldDB, oldTableTypes.get(i).getTableName());
                    }
                    if (result == 0 && typeDatas.size() > 0 && typeDatas.get(0).getTypeValue() != null
                            && typeDatas.get(0).getTypeValue().size() > 0) {
                        result = insertInfoOneTable(oldDB, oldTableTypes.get(i).getTableName(), typeDatas);
                    }
                    if (result == -1) {
                        msg.what = 1;
                        return;
                    }
                    msg.what = 0;
                }
            }

            // Labelled one past the last counter: after tQue and two other tables curTableIndex is
            // 4, so this shows "修复表5".
            text="修复表"+(curTableIndex+1);
            text1="";
            progress=0;
            List<TypeData> typeDatas = new ArrayList<TypeData>();

            //获取表中列集合
            int result = getAllTypeByTable(newDB, "sqlite_sequence", typeDatas);
            //获取新版库中表的数据
            if (result == 0) {
                result = getOneTableValue(newDB, "sqlite_sequence", typeDatas);
            }
            if (result == 0) {
                result = deleteTableData(oldDB, "sqlite_sequence");
            }
            if (result == 0 && typeDatas.size() > 0 && typeDatas.get(0).getTypeValue() != null
                    && typeDatas.get(0).getTypeValue().size() > 0) {
                result = insertInfoOneTable(oldDB, "sqlite_sequence", typeDatas);
            }

            // Both databases are closed before the copy is copied back, so the file on disk holds
            // every change made through oldDB; close errors are only printed.
            try {
                oldDB.close();
                newDB.close();
            } catch (SQLite3.Exception e) {
                e.printStackTrace();
            }

            // Checks the result of the sqlite_sequence steps, which was held until both databases
            // were closed.
            if (result == -1) {
                msg.what = 1;
                return;
            }

            // 替换旧版数据库文件
            if (FileUtil.getFileByName(curSubject.getKey() + "/MedicalDB.db").exists()) {
                FileUtil.getFileByName(curSubject.getKey() + "/MedicalDB.db").delete();
            }

            // The repaired copy is written over the original path; a copy failure posts code 2.
            text = "数据库恢复";
            text1="";

            if (-1 == copyFile(curSubject.getKey() + "/MedicalDBCopy.db",
                    curSubject.getKey() + "/MedicalDB.db")) {
                msg.what = 2;
                handler.sendEmptyMessage(msg.what);
                return;
            }

            // Sets the finished text under code 0. The thread's final post shows it and re-enables
            // the button, and the downloaded database and the copy are deleted because they are no
            // longer needed.
            msg.what = 0;
            text = "修复完成";
            text1="";
            if (FileUtil.getFileByName(curSubject.getKey() + "/new/MedicalDB.db").exists()) {
                FileUtil.getFileByName(curSubject.getKey() + "/new/MedicalDB.db").delete();
            }
            if (FileUtil.getFileByName(curSubject.getKey() + "/MedicalDBCopy.db").exists()) {
                FileUtil.getFileByName(curSubject.getKey() + "/MedicalDBCopy.db").delete();
            }

        }

    }

    private void downNewDb() {
        // No active network, or one that reports unavailable, gives a toast. A network whose type
        // name is not WIFI asks for confirmation before downloading, and WIFI downloads at once.
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(getBaseContext().CONNECTIVITY_SERVICE);
        boolean isAvailable = connManager.getActiveNetworkInfo() != null ? connManager.getActiveNetworkInfo().isAvailable() : false;
        if (isAvailable) {
            if (!connManager.getActiveNetworkInfo().getTypeName().equalsIgnoreCase("WIFI")) {
                showAlertDialog(getString(R.string.tip), "最新题库数据大，请确定是否在非wifi情况下下载！", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getNewCurSubjectDb(curSubject);
                        dialog.dismiss();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }

                });
            } else {
                getNewCurSubjectDb(curSubject);
            }
        } else {
            Toast.makeText(getBaseContext(),"请检查网络是否连接！",Toast.LENGTH_LONG).show();
        }
    }

    private void getNewCurSubjectDb(Subject subject) {
        // An empty local route means the subject has no database to fetch, so no download starts.
        if (TextUtils.isEmpty(subject.getLocalRoute())) {
            Toast.makeText(getBaseContext(), "当前科目未上线，敬请期待！", Toast.LENGTH_LONG).show();
            return;
        }

        // Any earlier new database is deleted so that a repair never runs on a partial or stale
        // file.
        if (FileUtil.newFileByName(subject.getKey() + "/new/MedicalDB.db") != null && FileUtil.newFileByName(subject.getKey() + "/new/MedicalDB.db").exists()) {
            FileUtil.newFileByName(subject.getKey() + "/new/MedicalDB.db").delete();
        }

        String newDbUrl = subject.getDownlink();
        // The new database is fetched from the subject's download link with "install_" replaced,
        // so a link containing install_abc becomes installnew_abc. DownloadActivity is then opened
        // to show the transfer.
        newDbUrl = newDbUrl.replace("install_", "installnew_");
        DownloadLogic.newInstance().downloadLast(subject.getName(), newDbUrl, true);
        Intent intent = new Intent(this, DownloadActivity.class);
        startActivity(intent);
    }


    /**
     * 判断本地库中是否存在sysConfig表
     *
     * @param tableName 表名，为null时直接返回false
     */
    private boolean tabbleIsExist(String tableName, Database mydb) {
        // The query names sysConfig directly; tableName only decides the early false for null. The
        // COUNT row is parsed as an int and gives true when above 0, and any SQLite error gives
        // false.
        boolean result = false;
        if (tableName == null) {
            return false;
        }
        try {
            String sql = "SELECT COUNT(*) FROM sqlite_master where type='table' and name='sysConfig'";
            TableResult tbResult = mydb.get_table(sql,null);
            if(tbResult!=null && tbResult.rows.size()>0) {
                Iterator<String[]> it1 = tbResult.rows.iterator();
                int tempcount=0;
                while (it1.hasNext()) {
                    String[] str = it1.next();
                    tempcount = Integer.valueOf(str[0]);
                    if(tempcount>0)
                        result=true;
                }
            }
        } catch (SQLite3.Exception ex) {
            ex.printStackTrace();
            result = false;
        }
        return result;
    }


    /**
     * 根据表名查询表中所有列的信息
     *
     * @param tableName 表名
     * @param typeDatas 查询数据的对象
     * @return 0 成功    -1 失败
     */
    private int getAllTypeByTable(Database db, String tableName, List<TypeData> typeDatas) {
        TableResult result = null;
        try {
            String sql = String.format("PRAGMA table_info('%s') ", tableName);
            result = db.get_table(sql, null);
        } catch (SQLite3.Exception e) {
            e.printStackTrace();
            return -1;
        }

        if(result!=null && result.rows.size()>0) {
            String[] str = null;
            Iterator<String[]> strTable = result.rows.iterator();
            while (strTable.hasNext()) {
                TypeData type = new TypeData();
                str = strTable.next();
                type.setCid(Integer.valueOf(str[0]));
                type.setTypeName(str[1]);
                type.setType(str[2]);
                type.setNotnull(Integer.valueOf(str[3]));
                type.setDefaultvalue(str[4]);
                type.setPk(Integer.valueOf(str[5]));
                typeDatas.add(type);
            }
            result.clear();
            return 0;
        }else
            return -1;
    }


    /**
     * 获得数据表中的数据值
     *
     * @param tableName 表名
     * @param typeDatas 表中列集合
     * @return 0 成功    -1 失败
     */
    private static int getOneTableValue(Database db, String tableName, List<TypeData> typeDatas) {
        // select * returns columns in the same order as table_info, so column i of each row
        // belongs to typeDatas.get(i). The values are stored column by column, so 2 rows of 3
        // columns give 3 lists of 2 values each. An empty table leaves the value lists unset and
        // still returns 0, which is why callers test getTypeValue() for null.
        TableResult result = null;
        try {
            String sql = String.format("select * from '%s'", tableName);
            result = db.get_table(sql, null);
        } catch (SQLite3.Exception e) {
            e.printStackTrace();
            return -1;
        }

        // Only logs; the data is handled like any other table.
        if (tableName.equals("vCateList")) {
            Log.i("DataRecovery", "vCateList");
        }
        if(result!=null && result.rows.size()>0) {
            List<String> list = null;
            String[] str = null;
            for (int i = 0; i <= typeDatas.size() - 1; i++) {
                list = new ArrayList<>();
                Iterator<String[]> strTable = result.rows.iterator();
                while (strTable.hasNext()) {
                    str = strTable.next();
                    list.add(str[i]);
                }
                typeDatas.get(i).setTypeValue(list);
            }
            result.clear();
        }
        return 0;
    }

    /**
     * 单表插入数据库
     *
     * @param tableName 表名
     * @param typeDatas 但表列表（根据列表具体信息和获得的值对数据库进行操作）
     */
    private int insertInfoOneTable(Database newDB, String tableName, List<TypeData> typeDatas) {

        //保存表中列属性名称集合
        String name = "";
        // Resets the bar and posts before any early return, so the label for the current table
        // shows even when nothing is inserted.
        progress=0;
        handler.sendEmptyMessage(msg.what);
        if (typeDatas.size() <= 0) {
            return 0;
        }
        if (typeDatas.size() <= 0){
            return 0;
        }

        //列名集合
        for (int i = 0; i <= typeDatas.size() - 1; i++) {
            name += typeDatas.get(i).getTypeName() + ",";
        }
        // Drops the trailing comma, so columns a, b, c give "a,b,c", matching the column order of
        // the value lists.
        name = name.substring(0, name.length() - 1);
        if ((typeDatas.get(0).getTypeValue() != null && typeDatas.get(0).getTypeValue().size() <= 0)) {
            return 0;
        }
        //开始事务
        try {
            // All rows of the table go into one transaction, and commit comes only after the loop;
            // a begin failure is printed and the inserts still run.
            newDB.exec("begin;", null);
        } catch (SQLite3.Exception e) {
            e.printStackTrace();
        }
        //列值集合
        for (int i = 0; i <= typeDatas.get(0).getTypeValue().size() - 1; i++) {
            String values = "(";
            for (int j = 0; j <= typeDatas.size() - 1; j++) {
                if (typeDatas.get(j).getTypeValue().get(i) != null && typeDatas.get(j).getTypeValue().get(i)!="") {
                    // Single quotes are doubled, SQL's escape, so text such as it's is stored
                    // unchanged. Null and empty values are both inserted as ''.
                    values += "'" + typeDatas.get(j).getTypeValue().get(i).replaceAll("'", "''") + "',"; //处理带有引号的字符串
                } else {
                    values += "'',";
                }
            }
            String Sql = "insert into " + tableName + "(" + name + ") values " + values;
            // The values text ends with a comma, so it is cut and the row is closed: "('a','b',"
            // becomes "('a','b')". The table and column names are inserted unquoted.
            Sql = Sql.substring(0, Sql.length() - 1) + ")";
            try {
                newDB.exec(Sql, null);
            } catch (SQLite3.Exception e) {
                e.printStackTrace();
                return -1;
            }
            // Percent before this row: with 200 rows, row index 50 gives 25; it is set to 100
            // after the commit.
            progress = (i * 100) / typeDatas.get(0).getTypeValue().size();
            text1 = "的第"+(i+1)+"/"+typeDatas.get(0).getTypeValue().size()+"条数据";
            handler.sendEmptyMessage(msg.what);
        }

        //提交事务
        try {
            newDB.exec("commit;", null);
        } catch (SQLite3.Exception e) {
            e.printStackTrace();
        }
        progress = 100;
        handler.sendEmptyMessage(msg.what);
        return 0;
    }

    /**
     * 修改表的结构
     *
     * @param oldDB     要操作的数据库
     * @param newDB     源数据库
     * @param tableName 表名
     */
    private int updateOneTableType(Database oldDB, Database newDB, String tableName) {
        // Reads the table's columns from both databases. For each new column, the inner loop scans
        // the old list from the end and removes the first name that matches case-insensitively.
        List<TypeData> newDataBaseLists = new ArrayList<>();
        List<TypeData> oldDataBaseLists = new ArrayList<>();
        //获得类型
        getAllTypeByTable(oldDB, tableName, oldDataBaseLists);
        //获得类型
        getAllTypeByTable(newDB, tableName, newDataBaseLists);
        int result = 0;
        List<TypeData> addTypeDatas = new ArrayList<>();
        TypeData addType = null;
        int j = 0;
        for (int i = 0; i <= newDataBaseLists.size() - 1; i++) {
            addType = new TypeData();
            addType = newDataBaseLists.get(i);
            for (j = oldDataBaseLists.size() - 1; j >= 0; j--) {
                if (newDataBaseLists.get(i).getTypeName().equalsIgnoreCase(oldDataBaseLists.get(j).getTypeName())) {
                    oldDataBaseLists.remove(j);
                    break;
                }
            }
        }

        for (int i = 0; i <= addTypeDatas.size() - 1; i++) {
            if ("".equals(addTypeDatas.get(i).getDefaultvalue())) {
                try {
                    oldDB.exec(String.format("ALTER TABLE '%s' ADD '%s' %s ", tableName, addTypeDatas.get(i).getTypeName(), addTypeDatas.get(i).getType()), null);
                } catch (SQLite3.Exception e) {
                    e.printStackTrace();
                    result = 1;
                    break;
                }
            } else {
                try {
                    oldDB.exec(String.format("ALTER TABLE '%s' ADD '%s' %s DEFAULT '%s'", tableName, addTypeDatas.get(i).getTypeName(), addTypeDatas.get(i).getType(), addTypeDatas.get(i).getDefaultvalue()), null);
                } catch (SQLite3.Exception e) {
                    e.printStackTrace();
                    result = 1;
                }
            }
        }
        // Any failed ALTER leaves result at 1, which becomes -1.
        if (result != 0) {
            return -1;
        }
        return 0;
    }

    /**
     * Rebuilds the copy's tQue from the new database's rows. A new row is matched to an old row
     * when their first-column values are equal, and only the user columns come from the old row.
     * The helper results are not checked: both tables are read, then the copy's tQue is emptied
     * before any insert.
     */
    private int updateTQueData(Database oldDB, Database newDB) {
        List<TypeData> oldDataBaseLists = new ArrayList<>();
        List<TypeData> newDataBaseLists = new ArrayList<>();
        getAllTypeByTable(oldDB, "tQue", oldDataBaseLists);
        getAllTypeByTable(newDB, "tQue", newDataBaseLists);
        getOneTableValue(oldDB, "tQue", oldDataBaseLists);
        getOneTableValue(newDB, "tQue",  newDataBaseLists);
        deleteTableData(oldDB, "tQue");
        String name = "";
        for (int i = 0; i <= newDataBaseLists.size() - 1; i++) {
            name += newDataBaseLists.get(i).getTypeName() + ",";
        }
        // Column names come from the new table, so the inserts follow its layout even when the old
        // tQue had other columns.
        name = name.substring(0, name.length() - 1);
        try {
            oldDB.exec("begin;", null);
        } catch (SQLite3.Exception e1) {
            e1.printStackTrace();
        }
        // With no old tQue values there is nothing to match, so -1 is returned; updateTQueData's
        // caller turns that into code 6.
        if (!oldDataBaseLists.isEmpty() && oldDataBaseLists.get(0).getTypeValue() != null) {
            int allCount = newDataBaseLists.get(0).getTypeValue().size();
            int matchCount = 0;//新版本题库中能在旧题库里找到对应记录的题的数目
            for (int i = 0; i<allCount; i++) {
                // Counts the row about to be written, so with 4 rows the third shows 75.
                progress = ((i+1) * 100) / allCount;
                text1 = "的第"+(i+1)+"/"+allCount+"条数据";
                handler.sendEmptyMessage(msg.what);

                // Only these columns carry the user's status, answer, time, note and favourite
                // mark from the old row; every other column keeps the new database's value.
                List<String> listExtra = new ArrayList<String>(){{
                    add("userStatus");
                    add("userAnswer");
                    add("userTime");
                    add("userNote");
                    add("userFav");
                }};

               //匹配新旧库中答题信息
               int oldRecdSize = oldDataBaseLists.get(0).getTypeValue().size();
               // Linear search of the old first column, the first equal value winning; new rows
               // without a match are inserted with the new values only, and old rows without a
               // match are not reinserted.
               String rowGuid = newDataBaseLists.get(0).getTypeValue().get(i);
               int index = -1;
               for (int j = 0; j<oldRecdSize; j++){   //遍历旧题库中
                   if (oldDataBaseLists.get(0).getTypeValue().get(j).equals(rowGuid)){
                       index = j;
                       break;
                   }
               }
               if (index != -1) {
                   matchCount++;
                   for(int k = 0; k < oldDataBaseLists.size(); k++){
                       String columnName = oldDataBaseLists.get(k).getTypeName();
                       String columnValue = oldDataBaseLists.get(k).getTypeValue().get(index);
                       // Empty or "0" old values are skipped, so they never overwrite the new
                       // row's value; column names here are compared case-sensitively.
                       if(!listExtra.contains(columnName) || TextUtils.isEmpty(columnValue) || "0".equals(columnValue)){
                           continue;
                       }

                       for (TypeData typeData: newDataBaseLists){
                           if (typeData.getTypeName().equals(columnName)) {
                               typeData.getTypeValue().set(i, columnValue);
                           }
                       }
                   }
               }

                String values = "";
                for (int j = 0; j <= newDataBaseLists.size() - 1; j++) {
                    // TextUtils.isEmpty covers both null and "", and both are inserted as ''.
                    if (!TextUtils.isEmpty(newDataBaseLists.get(j).getTypeValue().get(i))) {
                        values += "'" + newDataBaseLists.get(j).getTypeValue().get(i).replaceAll("'", "''") + "',"; //处理带有引号的字符串
                    } else {
                        values += "'',";
                    }
                }
                String sqlSingle = "insert into tQue " + " (" + name + ") values (" + values.substring(0, values.length() - 1) + ")";
                try {
                    // A failed insert sets code 1 and returns -1 at once, skipping the commit
                    // below.
                    oldDB.exec(sqlSingle, null);
                } catch (SQLite3.Exception e) {
                    e.printStackTrace();
                    msg.what = 1;
                    return -1;
                }
            }
            // matchCount is only logged and does not affect the result.
            Log.i("DataRecovery", "matchCount: " + matchCount);
            //提交事务
            try {
                oldDB.exec("commit;", null);
            } catch (SQLite3.Exception e) {
                e.printStackTrace();
            }
            return 0;
        }
        return -1;
    }

    private int deleteTableData(Database db, String tableName) {
        // The condition 1=1 matches every row, so the whole table is emptied; the table name is
        // concatenated unquoted.
        String sql = "delete from " + tableName + " where 1=1 ";
        try {
            db.exec(sql, null);
        } catch (SQLite3.Exception e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }

    /**
     * 获得数据库中表的名称和表中表类型相关信息
     * @param db      数据库
     * @param tableTypes 获得的表信息 集合
     */
    private int getTableNameAndTypeInfo(Database db, List<TableType> tableTypes) {
        // Reads each table's name and its CREATE statement from sqlite_master, loads its columns
        // and marks it with type 0. The column-read result is ignored, so a table whose columns
        // cannot be read gets an empty list. -1 means the query failed or there are no tables at
        // all.
        TableResult result = null;
        try {
            String sql = "select name,sql from sqlite_master where type = 'table'";
            result = db.get_table(sql, null);
        } catch (SQLite3.Exception e) {
            e.printStackTrace();
            return -1;
        }

        if(result!=null && result.rows.size()>0) {
            String[] str = null;
            Iterator<String[]> strTable = result.rows.iterator();
            while (strTable.hasNext()) {
                TableType type = new TableType();
                str = strTable.next();
                type.setTableName(str[0]);
                type.setSql(str[1]);
                List<TypeData> typeDatas = new ArrayList<>();
                getAllTypeByTable(db, str[0], typeDatas);
                type.setTypeList(typeDatas);
                type.setType(0);
                tableTypes.add(type);
            }
            result.clear();
        } else
            return -1;

        return 0;
    }

    /**
     * 比对老版本数据库和新版本数据库的表结构
     */
    private int compareOldDBAndNewDB(Database oldDB, Database newDB) {

        // Builds resultType from the new database. A table missing from the old one keeps type 0
        // and its CREATE text. A table found in both, compared case-insensitively, becomes type 1
        // listing only the new columns absent in the old, for example c when new has a, b, c and
        // old has a, b. Tables with no missing columns are left out.
        List<TableType> oldTableType = new ArrayList<>();
        List<TableType> newTableType = new ArrayList<>();
        //更改的result
        List<TableType> resultType = new ArrayList<>();

        List<TypeData> typeDatas = null;

        if (-1 == getTableNameAndTypeInfo(oldDB, oldTableType)) {
            return -1;
        }
        if (-1 == getTableNameAndTypeInfo(newDB, newTableType)) {
            return -1;
        }

        for (int i = 0; i <= newTableType.size() - 1; i++) {
            boolean isExists = false;
            for (int j = 0; j <= oldTableType.size() - 1; j++) {
                typeDatas = new ArrayList<>();
                if (newTableType.get(i).getTableName().equalsIgnoreCase(oldTableType.get(j).getTableName())) {
                    TableType tableType = new TableType();
                    tableType.setType(1);
                    tableType.setTableName(newTableType.get(i).getTableName());

                    for (int k = 0; k <= newTableType.get(i).getTypeList().size() - 1; k++) {
                        TypeData newTableTypeData = newTableType.get(i).getTypeList().get(k);
                        boolean isExists1 = false;
                        for (int l = 0; l <= oldTableType.get(j).getTypeList().size() - 1; l++) {
                            TypeData oldTableTypeData = oldTableType.get(j).getTypeList().get(l);
                            if (newTableTypeData.getTypeName().equalsIgnoreCase(oldTableTypeData.getTypeName())) {
                                isExists1 = true;
                                break;
                            }
                        }
                        if (!isExists1){
                            TypeData typeData = new TypeData();
                            typeData.setCid(newTableTypeData.getCid());
                            typeData.setDefaultvalue(newTableTypeData.getDefaultvalue());
                            typeData.setNotnull(newTableTypeData.getNotnull());
                            typeData.setPk(newTableTypeData.getPk());
                            typeData.setType(newTableTypeData.getType());
                            typeData.setTypeName(newTableTypeData.getTypeName());
                            typeData.setTypeValue(newTableTypeData.getTypeValue());
                            typeDatas.add(typeData);
                        }
                    }
                    tableType.setTypeList(typeDatas);
                    if (tableType.getTypeList() != null && tableType.getTypeList().size() > 0) {
                        resultType.add(tableType);
                    }
                    isExists = true;
                    break;
                }
            }
            if (!isExists){
                resultType.add(newTableType.get(i));
            }
        }

        int j = 0;
        boolean isError = false;
        //添加、修改表信息
        for (int i = 0; i <= resultType.size() - 1; i++) {

            // Progress counts tables: the second of four shows 50.
            progress=(((i+1) * 100) / resultType.size());
            text="完善第"+(i+1)+"/"+resultType.size()+"张表的表结构";
            text1="";
            //新建表
            if (0 == resultType.get(i).getType()) {
                String newTableSql = resultType.get(i).getSql();
                try {
                    // Runs the new database's own CREATE statement against the copy, so the table
                    // gets the same definition.
                    oldDB.exec(newTableSql, null);
                } catch (SQLite3.Exception e) {
                    e.printStackTrace();
                    return -1;
                }
                //添加数据
                if (resultType.get(i).getTypeList().get(0).getTypeValue() != null) {
                    for (int k = 0; k <= resultType.get(i).getTypeList().get(0).getTypeValue().size() - 1; k++) {
                        insertInfoOneTable(oldDB, resultType.get(i).getTableName(), resultType.get(i).getTypeList());
                    }
                }
            } else if (1 == resultType.get(i).getType()) {
                for (j = 0; j <= resultType.get(i).getTypeList().size() - 1; j++) {
                    // An empty default gives a plain ADD; otherwise the default is written quoted,
                    // so column score of type INTEGER with default 0 becomes ADD 'score' INTEGER
                    // DEFAULT '0'.
                    if ("".equals(resultType.get(i).getTypeList().get(j).getDefaultvalue())) {
                        //添加没有默认值的列信息
                        try {
                            oldDB.exec(String.format("ALTER TABLE '%s' ADD '%s' %s ", resultType.get(i).getTableName(), resultType.get(i).getTypeList().get(j).getTypeName(), resultType.get(i).getTypeList().get(j).getType()), null);
                        } catch (SQLite3.Exception e) {
                            e.printStackTrace();
                            isError = true;
                            break;
                        }
                    } else {
                        //添加有默认值的列信息
                        try {
                            oldDB.exec(String.format("ALTER TABLE '%s' ADD '%s' %s DEFAULT '%s'", resultType.get(i).getTableName(), resultType.get(i).getTypeList().get(j).getTypeName(), resultType.get(i).getTypeList().get(j).getType(), resultType.get(i).getTypeList().get(j).getDefaultvalue()), null);
                        } catch (SQLite3.Exception e) {
                            e.printStackTrace();
                            isError = true;
                        }
                    }
                }
            }
            // An ALTER error sets code 1 and stops before later tables are altered.
            if (isError) {
                msg.what = 1;
                return -1;
            }
            handler.sendEmptyMessage(msg.what);
        }
        if(newTableType!=null && !typeDatas.isEmpty()){
            typeDatas.clear();
            typeDatas=null;
        }
        if(newTableType!=null && !newTableType.isEmpty()){
            newTableType.clear();
            newTableType=null;
        }
        if(newTableType!=null && !oldTableType.isEmpty()){
            oldTableType.clear();
            oldTableType=null;
        }
        return 0;
    }

    @Override
    protected void doBack(boolean fromTitleBar) {
        super.doBack(fromTitleBar);
    }

	private int copyFile(String fromFile, String toFile) {
		// A missing source returns -1 before the target is created.
		File fileFrom = FileUtil.getFileByName(fromFile);
		if (fileFrom == null || !fileFrom.exists())
			return -1;

		File fileTo = FileUtil.newFileByName(toFile);
		FileInputStream in = null;
		FileOutputStream out = null;
		byte[] buffer = new byte[512];
		int bytesum = 0;
		int byteread = 0;
		// An empty source makes the first read return -1, so the loop and its division by length
		// never run.
		int length = 0;
		try {
			in = new FileInputStream(fileFrom);
			out = new FileOutputStream(fileTo);
			// bytesum times 100L is a long, so the progress division is done in long arithmetic:
			// 256 of 1024 bytes gives 25.
			length = Integer.valueOf(String.valueOf(fileFrom.length()));
			while ((byteread = in.read(buffer)) != -1) {
				bytesum += byteread;
				// 用long计算，避免大文件时乘100溢出
				progress  = Integer.valueOf(String.valueOf((bytesum * 100L)
						/ length));
				out.write(buffer, 0, byteread);
				// Posts after every 512-byte chunk with the current code, so the handler redraws
				// the bar using whatever label fields are set at that moment.
				handler.sendEmptyMessage(msg.what);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		} finally {
			// Both streams are closed in finally even after an IOException; the output is flushed
			// before close, and close errors are only printed.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (out != null) {
				try {
					out.flush();
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return 0;

	}
}
