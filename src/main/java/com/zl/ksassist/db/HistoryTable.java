/*
 * Reads and writes the per-question user state kept in the local SQLite question bank (answer
 * status, answer text, notes, favourite flag) and keeps a log of each change. The count methods
 * query tQue by userStatus and skip rows with IsDel = '1'. answer, saveNote and collect first
 * update the question row and then append a log row tagged with one of the type codes below, each
 * step in its own try block. queryHistory reads log rows after a sequence number and updateHistory
 * writes HistoryModel values back into tQue, both only when tikuValidate() returns 3.
 */
package com.zl.ksassist.db;

import SQLite3.Database;
import SQLite3.TableResult;

import android.text.TextUtils;

import com.zl.ksassist.MainApplication;
import com.zl.ksassist.activity.history.HistoryModel;
import com.zl.ksassist.util.DateUtil;

import java.util.List;
import java.util.Locale;

public class HistoryTable {
    // 001：做题记录、002：反馈记录、003：错题记录、004：笔记记录、005：收藏记录
    public static final String HISTORY_ANSWER = "001";
    public static final String HISTORY_REBACK = "002";
    public static final String HISTORY_ERROR = "003";
    public static final String HISTORY_NOTE = "004";
    public static final String HISTORY_COLLECT = "005";

    /**
     * The class keeps no per-instance state besides constants, so all callers can share this
     * single instance.
     */
    public static HistoryTable instance = new HistoryTable();

    /**
     * 转义 SQL 字符串字面量中的单引号
     */
    private static String escapeSql(String value) {
        // Doubling each quote lets the value sit inside a '...' SQL literal, e.g. O'Neil becomes
        // O''Neil. A null input stays null, which String.format's %s later writes as the text
        // null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     *
     * 获取总题目数
     */
    public String getTotalQueCount() {
        // "0" is returned when there is no database, no row or a query error. Otherwise the count
        // is returned as the text of the first column of the first row.
        String result = "0";
        Database db = MainApplication.getDb();
        if (db == null) {
            return result;
        }
        TableResult tr = null;
        try {
            tr = db.get_table("select count(queId) from tQue where IsDel <> '1'");
            if (null != tr && tr.rows != null && tr.rows.size() > 0) {
                result = tr.rows.get(0)[0];
            }
        } catch (SQLite3.Exception e) {
            e.printStackTrace();
        } finally {
            // Releasing the result rows in finally means they are freed even when reading the row
            // throws.
            if (tr != null) {
                tr.clear();
            }
        }
        return result;
    }
    /**
     *
     * 获取已完成题目数
     */
    public String getDoneQueCount() {
        String result = "0";
        Database db = MainApplication.getDb();
        if (db == null) {
            return result;
        }
        TableResult tr = null;
        try {
            // Status 2 (wrong) and 3 (right) both count as done, so this result equals
            // getWrongQueCount plus getRightQueCount.
            tr = db.get_table("select count(queId) from tQue where (userStatus = '2' or userStatus = '3') and IsDel <> '1'");
            if (null != tr && tr.rows != null && tr.rows.size() > 0) {
                result = tr.rows.get(0)[0];
            }
        } catch (SQLite3.Exception e) {
            e.printStackTrace();
        } finally {
            if (tr != null) {
                tr.clear();
            }
        }
        return result;
    }
    /**
     *
     * 获取正确题目数
     */
    public String getRightQueCount() {
        String result = "0";
        Database db = MainApplication.getDb();
        if (db == null) {
            return result;
        }
        TableResult tr = null;
        try {
            tr = db.get_table("select count(queId) from tQue where userStatus = '3' and IsDel <> '1'");
            if (null != tr && tr.rows != null && tr.rows.size() > 0) {
                result = tr.rows.get(0)[0];
            }
        } catch (SQLite3.Exception e) {
            e.printStackTrace();
        } finally {
            if (tr != null) {
                tr.clear();
            }
        }
        return result;
    }

    /**
     *
     * 获取错误题目数
     */
    public String getWrongQueCount() {
        String result = "0";
        Database db = MainApplication.getDb();
        if (db == null) {
            return result;
        }
        TableResult tr = null;
        try {
            tr = db.get_table("select count(queId) from tQue where userStatus = '2' and IsDel <> '1'");
            if (null != tr && tr.rows != null && tr.rows.size() > 0) {
                result = tr.rows.get(0)[0];
            }
        } catch (SQLite3.Exception e) {
            e.printStackTrace();
        } finally {
            if (tr != null) {
                tr.clear();
            }
        }
        return result;
    }

    /**
     *
     * 获取主观题目数
     */
    public String getZhuguanQueCount() {
        String result = "0";
        Database db = MainApplication.getDb();
        if (db == null) {
            return result;
        }
        TableResult tr = null;
        try {
            // Only status '1' is counted here. That status is neither right nor wrong, so these
            // rows are left out of the done count.
            tr = db.get_table("select count(queId) from tQue where userStatus = '1' and IsDel <> '1'");
            if (null != tr && tr.rows != null && tr.rows.size() > 0) {
                result = tr.rows.get(0)[0];
            }
        } catch (SQLite3.Exception e) {
            e.printStackTrace();
        } finally {
            if (tr != null) {
                tr.clear();
            }
        }
        return result;
    }

    /**
     *
     * 收藏某个问题
     *
     * @param queId
     * @param isFav
     */
    public void collect(Database db, final int versionId, final int queId, final boolean isFav) {
        // The new flag goes into the question row first, and then a type 005 log row records the
        // same flag with the current time. A failed update does not stop the log insert.
        String sql = "update " + DatabaseUtil.Que()
                + " set userFav = '%s' where queId = %d ";
        try {
            db.exec(String.format(sql, isFav ? "1" : "0", queId), null);
        } catch (SQLite3.Exception e) {
            e.printStackTrace();
        }
        sql = "insert into " + DatabaseUtil.QueLog() + " (queId, type,userTime, userFav) values("
                + queId
                + ",'005','%s','%s')";
        try {
            db.exec(String.format(sql, DateUtil.formatLogTime(System.currentTimeMillis()), isFav ? "1" : "0"), null);
        } catch (SQLite3.Exception e) {
            e.printStackTrace();
        }
    }

    public void record(Database db, final int lsh, final int docLsh, final int versionId, final int quesId) {
    }

    /**
     *
     * 取消做题记录
     *
     * @param db
     * @param docLsh
     */
    public void unrecord(Database db, final int docLsh) {
        // Every question whose cateListId belongs to the category docLsh is reset to status '0'.
        // Notes, answers and favourite flags are left untouched.
        String sql = "update " + DatabaseUtil.Que()
                + " set userStatus = '0' where  cateListId in (select cateListId from "
                + DatabaseUtil.CateList() + " where cateId = " + docLsh + ")";
        try {
            db.exec(sql, null);
        } catch (SQLite3.Exception e) {
            e.printStackTrace();
        }

    }

    /**
     *
     * 获取问题是否收藏
     *
     * @return
     */
    public boolean isCollect(Database db, final int queId) {
        boolean result = false;
        // A question counts as collected only when a row with userFav = 1 exists, so an unknown
        // queId gives false.
        String sql = "select count(*) from "+ DatabaseUtil.Que() +" where queId = %d and userFav = 1";
        TableResult tr = null;
        try {
            tr = db.get_table(String.format(Locale.getDefault(), sql, queId));
        } catch (SQLite3.Exception e) {
            e.printStackTrace();
        }
        // A failed query leaves tr null and the method returns false. The result rows are cleared
        // only after the count has been read.
        if (null != tr && tr.rows.size() > 0) {
            String[] row = tr.rows.get(0);
            if (row != null) {
                result = Integer.valueOf(row[0]) > 0;
            }
            tr.clear();
        }

        return result;
    }


    /**
     *
     * 保存问题答案
     *
     * @param queId
     * @param status
     *            {'0', 'not done'},{'1', 'done'} {'2', 'error'} {'3',
     *            'well-done'}
     * @param id
     * @param userAnswer
     */
    public void answer(Database db, final int queId, final int status, final int id, final String userAnswer) {
        // In the hospital version nothing is written: neither the question row nor the log.
        if(MainApplication.isHospitalVersion()) return;
        String sql;
        // status is an int, and %s writes its decimal digits, so 2 becomes '2' in the SQL text.
        sql = "update " + DatabaseUtil.Que()
                + " set userStatus = '%s' ,userAnswer = '%s' where queId = %d";
        try {
            db.exec(String.format(sql, status, escapeSql(userAnswer), queId), null);
        } catch (SQLite3.Exception e) {
            e.printStackTrace();
        }
        // The type 001 log row repeats the status and answer together with the time of the write.
        // It is inserted even when the update above failed.
        sql = "insert into " + DatabaseUtil.QueLog()
                + " (queId,type,userStatus,userTime, userAnswer) values(%d,'001','%s','%s','%s')";
        try {
            db.exec(String.format(sql, queId, status, DateUtil.formatLogTime(System.currentTimeMillis()), escapeSql(userAnswer)), null);
        } catch (SQLite3.Exception e) {
            e.printStackTrace();
        }
    }

    /**
     *
     * 保存笔记
     *
     * @param db
     * @param queId
     * @param id
     * @param note
     */
    public void saveNote(Database db, final int queId, final int id, final String note) {
        // The note replaces any earlier note on the question, while each save adds a new type 004
        // log row, so the log keeps every version.
        String sql = "update " + DatabaseUtil.Que()
                + " set userNote = '%s' where queId = %d";
        try {
            db.exec(String.format(sql, escapeSql(note), queId), null);
        } catch (SQLite3.Exception e) {
            e.printStackTrace();
        }
        sql = "insert into " + DatabaseUtil.QueLog()
                + " (queId,userNote,type,userTime) values(%d,'%s','004','%s')";
        try {
            db.exec(String.format(sql, queId, escapeSql(note), DateUtil.formatLogTime(System.currentTimeMillis())), null);
        } catch (SQLite3.Exception e) {
            e.printStackTrace();
        }

    }


    /**
     *
     * 获取笔记
     *
     * @param db
     * @param queId
     *
     * @return 笔记内容
     */
    public String getNote(Database db, final int queId) {
        // The result is null when the query fails, no row matches, or the stored note is null.
        String result = null;
        String sql = "select userNote from "+ DatabaseUtil.Que() +" where queId = %d";
        TableResult tr = null;
        try {
            tr = db.get_table(String.format(sql, queId));
        } catch (SQLite3.Exception e) {
            e.printStackTrace();
        }
        if (tr != null) {
            if (tr.rows.size() > 0) {
                if (null != tr.rows.get(0)[0]){
                    result = tr.rows.get(0)[0];
                }
            }
            tr.clear();
        }
        return result;
    }

    public int getFirstUnAnsweredQueId(int cateId) {
        int result = 0;
        TableResult tr = null;

        Database db = MainApplication.getDb();
        // Only questions with a status below '1' (not done) in the given category are considered.
        // Ordering by list order, then question type, then question order, with limit 0, 1, picks
        // the first such question in study order.
        String sql = "select a.queId  from " + DatabaseUtil.Que() + " a, "+ DatabaseUtil.CateList() +" b where a.IsDel <> '1' and b.cateId = %d and a.cateListId = b.cateListId and a.userStatus < '1' order by b.ord, b.queTypeId, a.ord limit 0, 1";
        try {
            tr = db.get_table(String.format(Locale.getDefault(), sql, cateId));
        } catch (SQLite3.Exception e) {
            e.printStackTrace();
        }
        if (tr != null) {
            if (tr.rows.size() > 0) {
                result = Integer.valueOf(tr.rows.get(0)[0]);
            }
            tr.clear();
        }
        // 0 means no undone question was found or the query failed.
        return result;
    }

    /**
     *
     * 做题记录表查询
     *
     * @param afterLsh
     * @param result
     */
    public int queryHistory(final int afterLsh, final List<HistoryModel> result) {
        // -1 is returned when validation fails or no log rows come after afterLsh. The caller can
        // pass the returned sequence number back as afterLsh to fetch only newer rows.
        int lastIndex = -1;
        if (3 != MainApplication.getInstance()
                .tikuValidate()) {
            return lastIndex;
        }
        // Sorting by lsh ascending makes the last row read the highest sequence number, and that
        // number is what lastIndex ends up holding.
        String sql = "select * from tQueLog where lsh > '" + afterLsh
                + "' order by lsh asc";
        TableResult tr = null;
        Database db = MainApplication.getDb();
        try {
            tr = db.get_table(sql);
        } catch (SQLite3.Exception e) {
            e.printStackTrace();
        }
        if (tr != null) {
            for (String[] row : tr.rows) {
                HistoryModel his = new HistoryModel();
                // Columns are read by position. This relies on tQueLog's column order: lsh, queId,
                // type, userStatus, userAnswer, userTime, userNote, userFav.
                his.index = Integer.parseInt(row[0]);
                his.questionId = row[1];
                his.type = row[2];
                his.userStatus = row[3];
                his.userAnswer = row[4];
                his.userTime = row[5];
                his.userNote = row[6];
                his.userFav = row[7];
                lastIndex = his.index;
                result.add(his);
            }
            tr.clear();
        }
        return lastIndex;
    }

    /**
     * 是否不做题练习 方式
     *
     * @param key
     * @return
     */
    public boolean isNoCheck(String key) {
        String sql = "select value from sysConfig where key = '" + escapeSql(key) + "'";
        TableResult tr = null;
        Database db = MainApplication.getDb();
        if (db == null) {
            return false;
        }
        try {
            tr = db.get_table(sql);
        } catch (SQLite3.Exception e) {
            e.printStackTrace();
        }
        // A missing row leaves the value as "", so the method returns true only when the stored
        // value is exactly "NoCheck".
        String value = "";
        if (null != tr) {
            if (tr.rows.size() > 0) {
                value = tr.rows.get(0)[0];
            }
            tr.clear();
        }
        return value.equals("NoCheck");
    }

    /**
     *
     * 返回考试科目
     *
     * @return
     */
    public String queryKemu() {
        TableResult tr = null;
        Database db = MainApplication.getDb();
        if (db == null) {
            return "";
        }
        try {
            tr = db.get_table("select value from sysConfig where key ='sysKeMu'");
        } catch (SQLite3.Exception e) {
            e.printStackTrace();
        }
        // The result is "" when the key is absent or the query fails.
        String result = "";
        if (null != tr) {
            if (tr.rows.size() > 0) {
                result = tr.rows.get(0)[0];
            }
            tr.clear();
        }
        return result;
    }
    public String queryHLevel() {
        TableResult tr = null;
        Database db = MainApplication.getDb();
        if (db == null) {
            return "";
        }
        try {
            tr = db.get_table("select value from sysConfig where key ='sysHlevel'");
        } catch (SQLite3.Exception e) {
            e.printStackTrace();
        }
        // Like queryKemu, but for the sysHlevel key, with "" as the default.
        String result = "";
        if (null != tr) {
            if (tr.rows.size() > 0) {
                result = tr.rows.get(0)[0];
            }
            tr.clear();
        }
        return result;
    }

    /**
     * 修改做题记录表
     */
    public void updateHistory(List<HistoryModel> list, HistoryCallback callback) {
        if (null == list)
            return;
        if (3 != MainApplication.getInstance()
                .tikuValidate()) {
            return;
        }
        Database db = MainApplication.getDb();
        // Each model becomes its own update statement, built only from its non-empty fields. For
        // example, userStatus "3" and userNote "n" for question 12 give: update tQue set
        // userStatus ='3', userNote ='n' where queId = '12'.
        for (int i = 0; i < list.size(); i++) {
            HistoryModel model = list.get(i);
            String sql = "update tQue set ";
            boolean isUpdate = false;
            try {
                if (!TextUtils.isEmpty(model.userStatus)) {
                    sql = "update tQue set  userStatus ='" + escapeSql(model.userStatus)
                            + "'";
                    isUpdate = true;
                }
                if (!TextUtils.isEmpty(model.userAnswer)) {
                    // isUpdate records whether a column has already been added, which decides
                    // whether the next column needs a leading comma.
                    if (isUpdate) {
                        sql += ", userAnswer ='" + escapeSql(model.userAnswer) + "'";
                    } else {
                        sql += " userAnswer ='" + escapeSql(model.userAnswer) + "'";
                    }
                    isUpdate = true;
                }
                if (!TextUtils.isEmpty(model.userTime)) {
                    if (isUpdate) {
                        sql += ", userTime ='" + escapeSql(model.userTime) + "'";
                    } else {
                        sql += " userTime ='" + escapeSql(model.userTime) + "'";
                    }
                    isUpdate = true;
                }
                if (!TextUtils.isEmpty(model.userNote)) {
                    if (isUpdate) {
                        sql += ", userNote ='" + escapeSql(model.userNote) + "'";
                    } else {
                        sql += " userNote ='" + escapeSql(model.userNote) + "'";
                    }
                    isUpdate = true;
                }
                if (!TextUtils.isEmpty(model.userFav)) {
                    if (isUpdate) {
                        sql += ", userFav ='" + escapeSql(model.userFav) + "'";
                    } else {
                        sql += " userFav ='" + escapeSql(model.userFav) + "'";
                    }
                }
                sql += " where queId = '" + escapeSql(model.questionId) + "'";
                db.exec(sql, null);
                // Progress is reported only after the statement succeeds. An exception skips the
                // callback for that item, and the loop goes on with the next model.
                if (callback != null) {
                    callback.progress(i + 1, list.size());
                }
            } catch (SQLite3.Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * index is the 1-based position in the list of the item just written, and all is the list
     * size.
     */
    public interface HistoryCallback {
        void progress(int index, int all);
    }
}
