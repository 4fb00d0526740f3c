/*
 * Reads the question bank from an SQLite database through the SQLite3 Java wrapper. It turns rows
 * into question ids, Question objects with their detail and options, knowledge-point trees, tags,
 * answer-card entries and search entries. Most queries join a group table with the question table
 * and select five group columns followed by every question column, so later code reads fixed
 * offsets: 0 to 3 for the group id, category, type and shared text, and 5 onward for the question
 * row. getDeatailByType picks the detail class for each Question, and the doByCursor builders
 * number questions and sub-questions against what the caller's list already holds. SQL failures
 * are printed and swallowed, so callers see an unchanged list, a null or a zero instead of an
 * exception.
 */
package com.zl.ksassist.db;

import SQLite3.Database;
import SQLite3.TableResult;

import android.text.TextUtils;
import android.util.Base64;

import com.zl.ksassist.MainApplication;
import com.zl.ksassist.activity.point.PointEntity;
import com.zl.ksassist.activity.point.TagEntity;
import com.zl.ksassist.activity.question.Question;
import com.zl.ksassist.activity.question.QuestionDetail;
import com.zl.ksassist.activity.question.QuestionTypeBean;
import com.zl.ksassist.activity.question.card.CardEntity;
import com.zl.ksassist.activity.question.impl.ChooseItem;
import com.zl.ksassist.activity.question.impl.QuestionBlank;
import com.zl.ksassist.activity.question.impl.QuestionCheck;
import com.zl.ksassist.activity.question.impl.QuestionChoose;
import com.zl.ksassist.activity.question.impl.QuestionRadio;
import com.zl.ksassist.activity.question.impl.QuestionText;
import com.zl.ksassist.activity.search.SearchEntity;
import com.zl.ksassist.activity.subject.Subject;
import com.zl.ksassist.blowfish.BlowFish;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Locale;

public class QuestionTable {

	/**
	 * Counts the kTree rows whose faId equals pId and returns true when at least one exists. The
	 * %q marker is filled from the args array by get_table. A failed query leaves count at 0, so
	 * an error reads as "no children".
	 */
	public static boolean hasPointChild(Database db, String pId) {
		String sql = "select count(*) from kTree where faId = '%q'";
		int count = 0;
		try {
			TableResult cursor = db.get_table(sql, new String[] { pId });
			// count(*) yields a single row, so this loop runs once and keeps that row's value.
			for (int i = 0; i < cursor.rows.size(); i++) {
				String[] row = cursor.rows.get(i);
				count = Integer.valueOf(row[0]);
			}
		}catch (SQLite3.Exception sqliteEx) {
			sqliteEx.printStackTrace();
		}
		return count > 0 ? true : false;
	}
	
	/**
	 * Appends one PointEntity for each kTree child of pId, in the order of the ord column. The
	 * list is not cleared first, so repeated calls accumulate entries.
	 */
	public static void getPoints(Database db, String pId, List<PointEntity> list) {
		String sql = "select treeId, faId, name, con, descript from kTree where faId = '%q' order by ord";
		try {
			TableResult cursor = db.get_table(sql, new String[] { pId });
			for (int i = 0; i < cursor.rows.size(); i++) {
				String[] row = cursor.rows.get(i);
				PointEntity point = new PointEntity();
				point.setId(row[0]);
				point.setpId(row[1]);
				point.setName(row[2]);
				point.setCon(row[3]);
				point.setDesc(row[4]);
				list.add(point);
			}
		}catch (SQLite3.Exception sqliteEx) {
			sqliteEx.printStackTrace();
		}
	}

	/**
	 * Appends the kTags rows attached to one point as TagEntity objects, mapping tId, treeId and
	 * tagName by position in the select.
	 */
	public static void getTags(Database db, String pointId, List<TagEntity> list) {
		String sql = "select tId, treeId, tagName from kTags where treeId = '%q'";
		try {
			TableResult cursor = db.get_table(sql, new String[] { pointId });
			for (int i = 0; i < cursor.rows.size(); i++) {
				String[] row = cursor.rows.get(i);
				TagEntity tag = new TagEntity();
				tag.settId(row[0]);
				tag.setPointId(row[1]);
				tag.settName(row[2]);
				list.add(tag);
			}
		}catch (SQLite3.Exception sqliteEx) {
			sqliteEx.printStackTrace();
		}
	}
	
	/**
	 * Collects the question ids linked to a tag. For the type ids tested below, the link's queId
	 * is treated as a cateListId and expanded through queryQuestionIds into every non-deleted
	 * question of that group. Other types add the queId as it is. Example: a row (queId 50, type
	 * 3) adds every tQue id whose cateListId is 50, while (queId 50, type 1) adds just 50.
	 */
	public static void getPointQuestionIds(Database db, String tId, List<Integer> list) {
		String sql = "select queId, queTypeId from kTagsQue where tId = '%q'";
		TableResult cursor = null;
		try {
			cursor = db.get_table(sql, new String[] { tId });
			for (int i = 0; i < cursor.rows.size(); i++) {
				String[] row = cursor.rows.get(i);
				int queId = Integer.valueOf(row[0]);
				int queTypeId = Integer.valueOf(row[1]);
				if(queTypeId == 3 || queTypeId == 4
						|| queTypeId == 7 || queTypeId == 29 || queTypeId == 23 || queTypeId == 24 
						|| queTypeId == 25 || queTypeId == 26 || queTypeId == 28){
					queryQuestionIds(db, queId, list);
				}else{
					list.add(queId);
				}
			}
		}catch (SQLite3.Exception sqliteEx) {
			sqliteEx.printStackTrace();
		}finally{
			if(cursor != null){
				// The clear call sits in finally, so the table is released even when
				// Integer.valueOf throws on a malformed row.
				cursor.clear();
			}
		}
	}
	
	/**
	 * Appends the ids of the non-deleted questions in one group, ordered by their ord column, to
	 * the caller's list.
	 */
	private static final void queryQuestionIds(Database database, int cateListId, List<Integer> list){
		String sql = "select queId from tQue where cateListId = " + cateListId + " and IsDel <> '1' order by ord, cateListId";
		TableResult cursor = null;
		try {
			cursor = database.get_table(String.format(Locale.getDefault(), sql, cateListId));
			for (int i = 0; i < cursor.rows.size(); i++) {
				String[] row = cursor.rows.get(i);
				int queId = Integer.parseInt(row[0]);
				list.add(Integer.valueOf(queId));
			}
		} catch (SQLite3.Exception sqliteEx) {
			sqliteEx.printStackTrace();
		}finally{
			if(cursor != null){
				cursor.clear();
			}
		}
	}
	
	/**
	 * Builds one Question for question id idx, with num as its display number. It returns null
	 * when database is null or when no single row matches. The Question's id is the group's
	 * CateListId, while the detail carries the question's own id, so questions of one group share
	 * a Question id. Options are attached only to choice details, and none is marked selected
	 * here.
	 */
	public static Question queryPointQuestion(int idx, int num, Database database){
		String sql = "select  B.CateListId,B.CateId,B.queTypeId,B.publicQueText,B.ord"
				+ ",C.* from  tCateList  B,  tQue  C where  C.IsDel <> '1' and B.[cateListId] = C.[cateListId]"
				+ "  and C.[queId] = " + idx;
		TableResult cursor = null;
		Question question = null;
		if (database == null) {
			return null;
		}
		try {
			TableResult questionCursor = database.get_table(sql, null);
			// Zero rows, for example when the question is flagged deleted, leave question null.
			// The caller then gets null.
			if (questionCursor.rows.size() == 1) {
				String[] row = questionCursor.rows.get(0);
				question = new Question();
				question.setQuestionId(Integer.valueOf(row[0]));
				question.setCategoryId(Integer.valueOf(row[1]));
				question.setQuestionType(Integer.valueOf(row[2]));
				question.setQuestionDesc(row[3]);
				question.setQuestionNo(num);
				
				// Offset 8 is the answer text. It is passed in before the detail exists because it
				// decides between single and multiple choice. A type with no detail class leaves
				// the Question without details.
				QuestionDetail deatil = getDeatailByType(question, row[8]);
				if (deatil != null){
					question.getDetails().add(deatil);
					deatil.setQuestionNo(1);
					deatil.setQuestionDeatilId(Integer.valueOf(row[5]));
					deatil.setQuestionDetailDesc(row[7]);
					// Offsets 7, 10, 17 and 18 depend on the column order of tQue after the five
					// group columns. Adding or reordering tQue columns shifts all of them.
					deatil.setQuestionDetailPrompt(row[10]);
					deatil.setQuestionAnswer(row[8]);
					deatil.setUserStatus(row[17]);
					deatil.setUserAnswer(row[18]);
					deatil.setQuestion(question);
					
					try {
						// Options come from tQueOpt by the question id at offset 5. Each option
						// row supplies its key at column 2 and its text at column 3.
						cursor = database.get_table(String.format(Locale.getDefault(), "select * from tQueOpt where queId = %d", Integer.valueOf(row[5])));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					} catch (SQLite3.Exception e) {
						e.printStackTrace();
					}
					if(cursor != null){
						if(deatil instanceof QuestionChoose){
							for (String[] optionRow : cursor.rows) {
								ChooseItem item = new ChooseItem();
								String id = optionRow[2];
								String name = optionRow[3];
								item.setKey(id);
								item.setValue(name);
								((QuestionChoose) deatil).getChooses().add(item);
							}
						}
						cursor.clear();
					}
				}
			}
		} catch (SQLite3.Exception sqliteEx) {
			sqliteEx.printStackTrace();
		}
		return question;
	}
	
	/**
	 * Appends the ids of the non-deleted questions in category cateId whose userFav is '1'. They
	 * come in group order, then question order. Offset 5 is the first question column, read as the
	 * id.
	 */
	public static void getCollectQuestionIds(Database db, int cateId, List<Integer> list) {
		String sql = "select  B.CateListId,B.CateId,B.queTypeId,B.publicQueText,B.ord"
				+",D.* from " + DatabaseUtil.Cate()+" A,"+ DatabaseUtil.CateList() + " B,"+DatabaseUtil.Que()+" D "
				+ " where D.IsDel <> '1' and  B.[cateListId] = D.[cateListId] and B.[cateId] = A.cateId "
				+ " and D.userFav = '1' and A.[cateId] = %d  order by B.ord, B.cateListId ,D.ord";
		TableResult cursor = null;
		try {
			cursor = db.get_table(String.format(Locale.getDefault(), sql, cateId));
			for (int i = 0; i < cursor.rows.size(); i++) {
				String[] row = cursor.rows.get(i);
				int queId = Integer.parseInt(row[5]);
				list.add(Integer.valueOf(queId));
			}
		} catch (SQLite3.Exception sqliteEx) {
			sqliteEx.printStackTrace();
		}finally{
			if(cursor != null){
				cursor.clear();
			}
		}
	}
	
	/**
	 * Has the same shape as the favourites query but filters on userStatus '2', the value that the
	 * card builders map to WRONG.
	 */
	public static void getErrorQuestionIds(Database db, int cateId, List<Integer> list){
		String sql = "select  B.CateListId,B.CateId,B.queTypeId,B.publicQueText,B.ord"
				+",D.*"
				+ "    from "+DatabaseUtil.Cate()+" A,"+
				DatabaseUtil.CateList()+" B,"+DatabaseUtil.Que()+
				" D  where D.IsDel <> '1' and  B.[cateListId] = D.[cateListId] and B.[cateId] = A.cateId "
				+ " and D.userStatus = '2' and A.[cateId] = %d order by B.ord, B.cateListId, D.ord ";
		TableResult cursor = null;
		try {
			cursor = db.get_table(String.format(Locale.getDefault(), sql, cateId));
			for (int i = 0; i < cursor.rows.size(); i++) {
				String[] row = cursor.rows.get(i);
				int queId = Integer.parseInt(row[5]);
				list.add(Integer.valueOf(queId));
			}
		} catch (SQLite3.Exception sqliteEx) {
			sqliteEx.printStackTrace();
		}finally{
			if(cursor != null){
				cursor.clear();
			}
		}
	}
	
	/**
	 * Loads full Question objects for one category through doByCursor, so numbering continues from
	 * whatever the list already holds.
	 */
	public static void getQuestionsByCategory(Database db, int cateId, List<Question> list) {
		String sql = "select  B.CateListId,B.CateId,B.queTypeId,B.publicQueText,B.ord"
				+",C.*"
				+ "    from "+DatabaseUtil.Cate()+" A,"+
				DatabaseUtil.CateList()+" B,"+DatabaseUtil.Que()+
				" C where C.IsDel <> '1' and  B.[cateListId] = C.[cateListId] " +
				" and B.[cateId] = A.cateId and A.[cateId] = %d order by B.ord, B.cateListId, C.ord";
		// Guests always get "limit 0,5". Logged-in users lose the limit only when tikuValidate
		// passes. Example: a user who is logged in but not authorised gets the first five rows by
		// group order.
		sql = isLogin() ? sql + (tikuValidate() ? "" : "  limit 0, 5") : sql + " limit 0,5";
		TableResult cursor = null;
		try {
			cursor = db.get_table(String.format(Locale.getDefault(), sql, cateId), null);
		} catch (SQLite3.Exception sqliteEx) {
			sqliteEx.printStackTrace();
		}
		// doByCursor runs even after a failed query, because it ignores a null cursor.
		doByCursor(db, cursor, list);
	}
	
	/**
	 * condId is spliced in verbatim after "in", so it must carry its own brackets, for example
	 * "(12,15,20)". Its closing bracket then sits directly before "order by".
	 */
	public static void getQuestionIdsByCondition(Database db, String condId, List<Integer> list) {
		String sql = "select  B.CateListId,B.CateId,B.queTypeId,B.publicQueText,B.ord"
				+",C.*"
				+ "    from "+
				DatabaseUtil.CateList()+" B,"+DatabaseUtil.Que()+
				" C where C.IsDel <> '1' and  B.[cateListId] = C.[cateListId] " +
				" and  C.queId in "+condId+
				"order by B.ord, B.cateListId, C.ord ";
		TableResult cursor = null;
		try {
			cursor = db.get_table(sql);
			for (int i = 0; i < cursor.rows.size(); i++) {
				String[] row = cursor.rows.get(i);
				int queId = Integer.parseInt(row[5]);
				list.add(Integer.valueOf(queId));
			}
		} catch (SQLite3.Exception sqliteEx) {
			sqliteEx.printStackTrace();
		}finally{
			if(cursor != null){
				cursor.clear();
			}
		}
	}


	/**
	 * Decides whether the full bank is open, based on DatabaseUtil.getCurMode(). Modes 1 and 3
	 * need the current subject's per-subject auth string to equal "Y". Every other mode, including
	 * 2, needs MainApplication.tikuValidate() to return 3.
	 */
	public static boolean tikuValidate() {
		if (DatabaseUtil.getCurMode() == 0) {
			return MainApplication.getInstance().tikuValidate() == 3;
		} else if (DatabaseUtil.getCurMode() == 1) {
			Subject s = MainApplication.getInstance().getCurrentSubject();
			return "Y".equals(MainApplication.getInstance().getYatiAuth(s.getId()));
		} else if (DatabaseUtil.getCurMode() == 3) {
			Subject s = MainApplication.getInstance().getCurrentSubject();
			return "Y".equals(MainApplication.getInstance().getQuantiAuth(s.getId()));
		}
		return MainApplication.getInstance().tikuValidate() == 3;
	}

	public static boolean isLogin(){
		return MainApplication.isLogin();
	}

	/**
	 * 获取题库中的总的题目数量
	 */
	public static int getQuestionCount(Database db){
		// Rows with IsDel '1' are left out. A failed query or an empty result returns 0.
		String sql = "select count(*) from "+DatabaseUtil.Que()+" where IsDel <> '1'";
		TableResult result = null;
		try {
			result = db.get_table(sql);
		} catch (SQLite3.Exception sqliteEx) {
			sqliteEx.printStackTrace();
		}
		int count = 0;
		if(result != null && result.rows.size() > 0){
			if(result.rows.get(0) != null){
				count = Integer.valueOf(result.rows.get(0)[0]);
			}
			result.clear();
		}
		return count;
	}
	
	/**
	 * Loads every non-deleted question in random order, with no login limit, and builds them
	 * through doByCursor. Sub-question numbers there only count up for neighbouring rows of one
	 * group, so a shuffled group is numbered from 1 again wherever its rows are apart.
	 */
	public static void getQuestionsByRandom(Database db, List<Question> list) {
		String sql = "Select A.CateListId,A.CateId,A.queTypeId,A.publicQueText,A.ord,B.* from "+DatabaseUtil.CateList()+" A,"+DatabaseUtil.Que()+" B"+
				" where B.IsDel <> '1' and A.cateListId = B.cateListId order by random()";
		TableResult cursor = null;
		try {
			cursor = db.get_table(sql);
		} catch (SQLite3.Exception sqliteEx) {
			sqliteEx.printStackTrace();
		}
		doByCursor(db, cursor, list);
	}
	
	/**
	 * Appends the ids of questions whose userNote is not empty text. Under SQL comparison rules a
	 * NULL note makes the <> test unknown, so such rows are left out as well.
	 */
	public static void getQuestionIdsByNote(Database db, List<Integer> list) {
		String sql = "select A.CateListId,A.CateId,A.queTypeId,A.publicQueText,A.ord "+",B.* "
				+ "from "+ DatabaseUtil.CateList()+" A,"+
				DatabaseUtil.Que()+" B where B.IsDel <> '1' and  "
				+ "A.cateListId = B.cateListId "
				+ " and B.userNote <> '' order by A.ord, A.cateListId, B.ord";
		TableResult cursor = null;
		try {
			cursor = db.get_table(sql, null);
			for (int i = 0; i < cursor.rows.size(); i++) {
				String[] row = cursor.rows.get(i);
				int queId = Integer.parseInt(row[5]);
				list.add(Integer.valueOf(queId));
			}
		} catch (SQLite3.Exception sqliteEx) {
			sqliteEx.printStackTrace();
		}finally{
			if(cursor != null){
				cursor.clear();
			}
		}
	}
	
	/**
	 * Maps the stored type id to a detail class and may rewrite the Question's type. Unlisted
	 * types return null. The doByCursor builders then skip that row, while the single-question
	 * loaders return a Question with no detail.
	 */
	private static QuestionDetail getDeatailByType(Question question, String answer){
		QuestionDetail deatil = null;
		int type = question.getQuestionType();
		switch (type) {
		case 1:
		case 2:
		case 3:
		case 7:
		case 11:
		case 19:
		case 21:
			// an answer with more than one letter turns the question into a multiple choice one
			if(!TextUtils.isEmpty(answer) && answer.trim().length() > 1){
				// Example: the answer "AC" trims to length 2 and gives QuestionCheck with type 4.
				// The answer " B " trims to "B" and stays a QuestionRadio with its original type.
				question.setQuestionType(4);
				deatil = new QuestionCheck(question);
			}else{
				deatil = new QuestionRadio(question);
			}
			break;
		case 4:
		case 6:
		case 20:
		case 22:
		case 29:
			deatil = new QuestionCheck(question);
			break;
		case 10:
		case 12:
		case 14:
		case 27:
			deatil = new QuestionBlank(question);
			break;
		case 15:
			deatil = new QuestionText(question);
			break;
		case 16:
			deatil = new QuestionText(question);
			break;
		case 23:
		case 24:
		case 25:
		case 26:
		case 28:
			deatil = new QuestionText(question);
			break;
		default:
			break;
		}
		return deatil;
	}
	
	/**
	 * Returns "" for null or empty input. With the newer database the text comes back after a
	 * round trip through the platform default charset. Otherwise it is Base64-decoded, decrypted
	 * by the shared BlowFish instance into a buffer of the same length, and read as GBK text.
	 */
	public static String getQuestionAnswer(String code){
		if(TextUtils.isEmpty(code)){
			return "";
		}
		if(MainApplication.getInstance().isNewDb()){
			try {
				return new String(code.getBytes());
			} catch (Exception e) {
				return "";
			}
		}else{
			String answer = "";
			byte[] keydata = Base64.decode(code, Base64.DEFAULT);
			byte[] enCode = new byte[keydata.length];
			BlowFish.instance.decrypt(keydata, keydata.length, enCode);
			try {
				answer = new String(enCode, "GBK");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				// If the GBK charset is unavailable, the still-encoded input is returned rather
				// than empty text.
				return code;
			}
			return answer;
		}
	}
	
	/**
	 * types is a comma-separated list of type ids such as "1,4,15". A type present in both the
	 * type table and the group table is added once for every matching entry in types. Its count
	 * comes from the type table and its total from a separate count of its non-deleted questions.
	 * The match compares text, so " 4" with a leading space does not match "4".
	 */
	public static void getExamTypes(String types, List<QuestionTypeBean> list){
		Database db = MainApplication.getDb();
		String sql = "select A.queTypeId,A.queTypeName,A.count from "+DatabaseUtil.QueType()+" A,"+
		DatabaseUtil.CateList()+" B"+
				" where A.queTypeId = B.queTypeId group by A.queTypeId";
		TableResult cursor = null;
		try {
			cursor = db.get_table(sql);
		} catch (SQLite3.Exception sqliteEx) {
			sqliteEx.printStackTrace();
		}
		String[] queTypes = types.split(",");
		if(cursor != null && cursor.rows.size() > 0 ){
			for (String[] row : cursor.rows) {
				for (String t : queTypes) {
					if(row[0].equalsIgnoreCase(t)){
						QuestionTypeBean bean = new QuestionTypeBean();
						bean.setId(Integer.valueOf(row[0]));
						bean.setName(row[1]);
						bean.setCount(Integer.valueOf(row[2]));
						list.add(bean);

						String _sql = "select count(B.queId) from "+DatabaseUtil.CateList()+" A,"
								+DatabaseUtil.Que()+" B  "
								+ "where A.queTypeId = "+Integer.valueOf(row[0]) + " AND "+
								" B.IsDel <> '1' and  A.cateListId = B.cateListId";
						TableResult cursor1 = null;
						try {
							cursor1 = db.get_table(_sql);
						} catch (SQLite3.Exception sqliteEx) {
							sqliteEx.printStackTrace();
						}
						if(cursor1 != null){
							// A count query always yields one row, so row 0 is present whenever
							// the query succeeds.
							bean.setTotal(Integer.valueOf(cursor1.rows.get(0)[0]));
							cursor1.clear();
						}
					}
				}
			}
			cursor.clear();
		}
	}
	
	/**
	 * Picks random exam question ids of one type, drawn from categories whose remark is '1'. For
	 * types where Question.multiQuestion is true, limit counts groups, not questions: up to limit
	 * random groups are chosen and all their non-deleted questions are added. Example: limit 2
	 * with groups of 3 and 4 questions adds 7 ids. Other types add up to limit random question
	 * ids.
	 */
	public static void getExamQuestionIds(Database db, int type, int limit,List<Integer> list){
		String sql = "select A.CateListId,A.CateId,A.queTypeId,A.publicQueText,A.ord"
				+",B.*"
				+ "  from tCateList A,tQue B,tCate C "
				+ " where B.IsDel <> '1' and C.cateId = A.cateId and A.cateListId = B.cateListId  and "
				+ "A.queTypeId = %d"
				+ "  and C.remark = '1' order by random() limit 0," + limit;
		if(Question.multiQuestion(type)){
			sql = "select CateListId from tCateList where queTypeId = %d and cateId in (select cateId from tCate where remark = '1') order by random() limit 0,"+limit;
			TableResult cursor = null;
			String cateListIds = "";
			try {
				cursor = db.get_table(String.format(Locale.getDefault(), sql, type));
				if(cursor != null){
					for(String[] row : cursor.rows){
						// Builds a list such as "8,13,21" for the in clause. The empty check keeps
						// a comma out of the front of the list.
						if(!TextUtils.isEmpty(cateListIds)){
							cateListIds += ",";
						}
						cateListIds += row[0];
					}
				}
			} catch (SQLite3.Exception sqliteEx) {
				sqliteEx.printStackTrace();
			}finally{
				if(cursor != null)
					cursor.clear();
			}
			
			// When no group matches, the second query is skipped and the list is left as it was.
			if(!TextUtils.isEmpty(cateListIds)){
				String query_sql = "select * from tQue where cateListId in ("+cateListIds+") and IsDel <> '1' order by cateListId";
				try {
					cursor = db.get_table(String.format(Locale.getDefault(), query_sql, type));
					if(cursor != null){
						for(String[] row : cursor.rows){
							// This query selects only tQue columns, so the id sits at offset 0
							// rather than 5.
							list.add(Integer.valueOf(row[0]));
						}
					}
				} catch (SQLite3.Exception sqliteEx) {
					sqliteEx.printStackTrace();
				}finally{
					if(cursor != null)
						cursor.clear();
				}
			}
		}else{
			TableResult cursor = null;
			try {
				cursor = db.get_table(String.format(Locale.getDefault(), sql, type));
				if(cursor != null){
					for(String[] row : cursor.rows){
						// The single-type query keeps the five group columns in front, so the
						// question id is read from offset 5.
						list.add(Integer.parseInt(row[5]));
					}
				}
			} catch (SQLite3.Exception sqliteEx) {
				sqliteEx.printStackTrace();
			}finally{
				if(cursor != null)
					cursor.clear();
			}
		}
	}
	
	/**
	 * Loads one page of up to 1000 non-deleted questions, starting at offset, with id and text
	 * only, as SearchEntity objects. There is no order by, so the content of each page follows the
	 * order in which SQLite scans the table.
	 */
	public static void getQuestions(List<SearchEntity> list, int offset, Database db){
		String sql = "select queId,queText from "+DatabaseUtil.Que()+" where IsDel <> '1' limit "+offset+",1000";
		TableResult cursor = null;
		try {
			cursor = db.get_table(sql);
		} catch (SQLite3.Exception sqliteEx) {
			sqliteEx.printStackTrace();
		}
		if(cursor != null && cursor.rows.size() > 0){
			for(String[] row : cursor.rows){
				SearchEntity entity = new SearchEntity();
				entity.setId(Integer.valueOf(row[0]));
				entity.setContent(row[1]);
				list.add(entity);
			}
			cursor.clear();
		}
	}
	
	/**
	 * 判断某个表是否包含某个列名
	 */
	public static boolean checkColumnExist1(Database db, String tableName, String columnName) { 
		boolean result = false ;     
		try { 
			// Column names come from the TableResult header of a one-row select. The match is
			// exact and case-sensitive, and a failed query, such as one against a missing table,
			// returns false.
			String sql = "SELECT * FROM " + tableName + " LIMIT 0, 1";
			TableResult c = db.get_table(sql, null);
			if(c.column.length > 0){
				for(String col : c.column){
					if(TextUtils.equals(col, columnName)){
						result = true;
						break;
					}
				}
			}
        }catch (SQLite3.Exception e) { 
        	e.printStackTrace(); 
        } 
     
		return result ; 
	}
	
	/**
	 * Builds answer-card entries for a category, with the same five-row limit rule as
	 * getQuestionsByCategory. Each entry is numbered list.size()+1 when it is added, so appending
	 * to a list that already holds 10 entries starts at 11. userStatus '3' maps to RIGHT, '2' to
	 * WRONG, and anything else, including null, to NOANSWER.
	 */
	public static void getQuestionCard(int cateId, List<CardEntity> list) {
		Database db = MainApplication.getDb();
		String sql = "select  B.CateListId,B.CateId,B.queTypeId,B.publicQueText,B.ord"
				+",C.queId,C.queText,C.userStatus"
				+" from "+DatabaseUtil.Cate()+" A,"+
				DatabaseUtil.CateList()+" B,"+DatabaseUtil.Que()+
				" C where  C.IsDel <> '1' and B.[cateListId] = C.[cateListId] " +
				" and B.[cateId] = A.cateId and A.[cateId] = %d  order by B.ord, B.cateListId, C.ord";
		sql = isLogin() ? sql + (tikuValidate() ? "" : "  limit 0, 5") : sql + " limit 0,5";
		TableResult cursor = null;
		
		if (db == null) 
			return;
		try {
			cursor = db.get_table(String.format(Locale.getDefault(), sql, cateId),  null);
			for (int i = 0; i < cursor.rows.size(); i++) {
				String[] row = cursor.rows.get(i);
				CardEntity entity = new CardEntity();
				entity.setMedicalId(Integer.valueOf(row[5]));
				entity.setQueText(row[6]);
				entity.setCategoryId(cateId);
				entity.setQuestionNo((list.size() + 1));
				String status = row[7];
				if("3".equals(status)){
					entity.setStatus(CardEntity.STATUS.RIGHT);
				} else if("2".equals(status)){
					entity.setStatus(CardEntity.STATUS.WRONG);
				} else {
					entity.setStatus(CardEntity.STATUS.NOANSWER);
				}
				list.add(entity);
			}
		} catch (SQLite3.Exception sqliteEx) {
			sqliteEx.printStackTrace();
		}finally{
			if(cursor != null)
				cursor.clear();
		}
	}
	
	/**
	 * Refreshes one card's status from the userStatus of its question. A failed query, no row or a
	 * null value each give NOANSWER, as does any value other than '3' or '2'.
	 */
	private static void setCardstatus(CardEntity entity, Database db){
		String sql = "select  userStatus from " + DatabaseUtil.Que() + " where queId = %d ";
		TableResult cursor = null;
		try {
			cursor = db.get_table(String.format(Locale.getDefault(), sql, entity.getMedicalId()));
		} catch (SQLite3.Exception sqliteEx) {
			sqliteEx.printStackTrace();
		}
		
		if(cursor != null){
			if(cursor.rows.size() > 0){
				if(cursor.rows.get(0)[0] != null){
					String status = cursor.rows.get(0)[0];
					if("3".equals(status)){
						entity.setStatus(CardEntity.STATUS.RIGHT);
					} else if("2".equals(status)){
						entity.setStatus(CardEntity.STATUS.WRONG);
					} else {
						entity.setStatus(CardEntity.STATUS.NOANSWER);
					}
				} else {
					entity.setStatus(CardEntity.STATUS.NOANSWER);
				}
			} else {
				entity.setStatus(CardEntity.STATUS.NOANSWER);
			}
			cursor.clear();
		} else {
			entity.setStatus(CardEntity.STATUS.NOANSWER);
		}
	}
	
	/**
	 * Turns every row of a group-plus-question result into a Question, appends it, and then clears
	 * the cursor. Question numbers continue from the last element of questions, and sub-question
	 * numbers count up while consecutive rows share a group id. Example: rows with group ids 10,
	 * 10, 11 on an empty list give question numbers 1, 2, 3 and detail numbers 1, 2, 1.
	 */
	private static void doByCursor(Database database, TableResult cursor, List<Question> questions){
		if(cursor != null && cursor.rows.size() > 0 ){
			for(String[] data : cursor.rows){
				Question question = new Question();
				question.setQuestionId(Integer.valueOf(data[0]));
				question.setCategoryId(Integer.valueOf(data[1]));
				question.setQuestionType(Integer.valueOf(data[2]));
				question.setQuestionDesc(data[3]);
				
				QuestionDetail deatil = getDeatailByType(question, data[8]);
				// The number is derived before the detail check, but a row without a detail class
				// is never appended. The next row therefore continues from the last appended
				// question.
				if(questions.isEmpty()){
					question.setQuestionNo(1);
				}else{
					question.setQuestionNo(questions.get(questions.size() - 1).getQuestionNo() + 1);
				}
				if(deatil != null){
					question.getDetails().add(deatil);
					if(questions.isEmpty()){
						deatil.setQuestionNo(1);
					}else{
						Question lastQuestion = questions.get(questions.size() - 1);
						if(question.getQuestionId() == lastQuestion.getQuestionId()){
							// This reads the previous question's own detail number, so a run of
							// three rows in one group counts 1, 2, 3.
							deatil.setQuestionNo(lastQuestion.getDetails().get(0).getQuestionNo() + 1);
						}else{
							deatil.setQuestionNo(1);
						}
					}
					deatil.setQuestionDeatilId(Integer.valueOf(data[5]));
					deatil.setQuestionDetailDesc(data[7]);
					deatil.setQuestionDetailPrompt(data[10]);
					deatil.setQuestionAnswer(data[8]);
					deatil.setUserStatus(data[17]);
					deatil.setUserAnswer(data[18]);
					deatil.setQuestion(question);
					String sql = "select * from " + DatabaseUtil.QueOpt() + " where queId = %d";
					TableResult cursor1 = null;
					try {
						cursor1 = database.get_table(String.format(Locale.getDefault(), sql, Integer.valueOf(data[5])));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					} catch (SQLite3.Exception e) {
						e.printStackTrace();
					}
					if(cursor1 != null && cursor1.rows.size() > 0){
						if(deatil instanceof QuestionChoose){
							for (String[] optionRow : cursor1.rows) {
								ChooseItem item = new ChooseItem();
								String id = optionRow[2];
								String name = optionRow[3];
								item.setKey(id);
								item.setValue(name);
								// The stored user answer is split on whitespace, and each piece is
								// compared case-insensitively with the option key. For example, "a
								// c" selects options A and C.
								if(!TextUtils.isEmpty(data[18])){
									String[] userAnswer = data[18].split("\\s");
									for (String key : userAnswer) {
										if(key.equalsIgnoreCase(optionRow[2])){
											item.setSelected(true);
											break;
										}
									}
								}
								((QuestionChoose) deatil).getChooses().add(item);
							}
						}
						cursor1.clear();
					}
					questions.add(question);
				}
			}
			// The cursor is cleared only when it had rows. A null or empty result is left
			// untouched.
			cursor.clear();
		}
	}
	
	
	/**
	 * Does the same single-question load as queryPointQuestion, but through the DatabaseUtil table
	 * names. When flag is true, options whose key appears in the stored user answer are marked
	 * selected, so the caller can show either a saved answer or a blank question.
	 */
	public static Question getQuestionByQuestionId(Database database,
			int queId, int num, boolean flag) {
		String sql = "select  B.CateListId,B.CateId,B.queTypeId,B.publicQueText,B.ord,C.*    from "
				+ DatabaseUtil.CateList()
				+ " B, "
				+ DatabaseUtil.Que()
				+ " C where  C.IsDel <> '1' and B.[cateListId] = C.[cateListId]  and C.[queId] = "
				+ queId;
		TableResult cursor = null;
		Question question = null;
		if (database == null) {
			return null;
		}
		try {
			TableResult questionCursor = database.get_table(sql, null);
			if (questionCursor.rows.size() == 1) {
				String[] row = questionCursor.rows.get(0);
				question = new Question();
				question.setQuestionId(Integer.valueOf(row[0]));
				question.setCategoryId(Integer.valueOf(row[1]));
				question.setQuestionType(Integer.valueOf(row[2]));
				question.setQuestionDesc(row[3]);
				question.setQuestionNo(num);
				
				QuestionDetail deatil = getDeatailByType(question, row[8]);
				if (deatil != null) {
					question.getDetails().add(deatil);
					deatil.setQuestionNo(1);
					deatil.setQuestionDeatilId(Integer.valueOf(row[5]));
					deatil.setQuestionDetailDesc(row[7]);
					deatil.setQuestionDetailPrompt(row[10]);
					deatil.setQuestionAnswer(row[8]);
					deatil.setUserStatus(row[17]);
					deatil.setUserAnswer(row[18]);
					deatil.setQuestion(question);

					String optionSql = "select * from "
							+ DatabaseUtil.QueOpt()
							+ " where queId = %d";
					try {
						cursor = database.get_table(String.format(
								Locale.getDefault(), optionSql,
								Integer.valueOf(row[5])));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					} catch (SQLite3.Exception e) {
						e.printStackTrace();
					}
					if (cursor != null) {
						if (deatil instanceof QuestionChoose) {
							for (String[] optionRow : cursor.rows) {
								ChooseItem item = new ChooseItem();
								String id = optionRow[2];
								String name = optionRow[3];
								item.setKey(id);
								item.setValue(name);
								if (flag && !TextUtils.isEmpty(row[18])) {
									String[] userAnswers = row[18]
											.split("\\s");
									for (String key : userAnswers) {
										if (key.equalsIgnoreCase(optionRow[2])) {
											item.setSelected(true);
											break;
										}
									}
								}
								((QuestionChoose) deatil).getChooses().add(item);
							}
						}
						cursor.clear();
					}
				}
			}
		} catch (SQLite3.Exception sqliteEx) {
			sqliteEx.printStackTrace();
		}
		return question;
	}
	
	/**
	 * Returns ids only, in group order and then question order. For logged-in users, the five-row
	 * limit applies only when tikuValidate fails and showAll is false. Guests are limited whatever
	 * showAll says. Example: a logged-in, unauthorised user with showAll true gets every id.
	 */
	public static void getQuestionIdsByCategory(Database db, int cateId, List<Integer> list, boolean showAll) {
		Database database = MainApplication.getDb();
		String sql = "select C.queId,b.publicQueText,b.ord,c.ord,b.cateListId"
				+ " from " + DatabaseUtil.CateList() + " B,"+DatabaseUtil.Que()+" C"
				+ " where  C.IsDel <> '1' and B.[cateListId] = C.[cateListId]  and B.[cateId] = %d"
				+ " order by B.ord, b.cateListId, C.ord";
		sql = isLogin() ? sql + (!tikuValidate() && !showAll ? "  limit 0, 5" : "") : sql + " limit 0,5";
		if (database == null) 
			return;
		TableResult cursor = null;
		try {
			cursor = database.get_table(String.format(Locale.getDefault(), sql, cateId),  null);
			for(int i = 0; i < cursor.rows.size(); i++){
				String[] row = cursor.rows.get(i);
				list.add(Integer.parseInt(row[0]));
				// Prints each row's group order, question order, group id, question id and shared
				// text to standard output.
				System.out.println(row[2] + ":" + row[3] + ":" + row[4] + ":" + row[0] + ":" + row[1]);
			}
		} catch (SQLite3.Exception sqliteEx) {
			sqliteEx.printStackTrace();
		}finally{
			if(cursor != null){
				cursor.clear();
			}
		}
	}
	
	/**
	 * Appends every non-deleted question id of a category in group order, then question order,
	 * with no login or five-row limit.
	 */
	public static void getYatiQuestionIdsByCategory(Database db, int cateId,
			List<Integer> list) {
		Database database = MainApplication.getDb();
		String sql = "select  B.CateListId,B.CateId,B.queTypeId,B.publicQueText,B.ord"
				+",C.*"
				+ "    from "+DatabaseUtil.Cate()+" A,"+
				DatabaseUtil.CateList()+" B,"+DatabaseUtil.Que()+
				" C where  C.IsDel <> '1' and B.[cateListId] = C.[cateListId] " +
				" and B.[cateId] = A.cateId and A.[cateId] = %d   order by B.ord, B.cateListId, C.ord";
		if (database == null) 
			return;
		TableResult cursor = null;
		try {
			cursor = database.get_table(String.format(Locale.getDefault(), sql, cateId),  null);
			for (int i = 0; i < cursor.rows.size(); i++) {
				String[] row = cursor.rows.get(i);
				int questionId = Integer.parseInt(row[5]);
				list.add(Integer.valueOf(questionId));
			}
		} catch (SQLite3.Exception sqliteEx) {
			sqliteEx.printStackTrace();
		}finally{
			if(cursor != null){
				cursor.clear();
			}
		}
	}
	
	
	/**
	 * Builds a Question from the single row i and appends it, using the same numbering as
	 * doByCursor, so callers invoke it once per index in ascending order. No options are loaded,
	 * and the cursor is not cleared here. An index past the last row returns with no change.
	 */
	public  static void doByCursorByQuestionNo(TableResult cursor, List<Question> questions ,int i){
		
		if(cursor != null && cursor.rows.size() > 0 ){
			// This is the same test as i >= rows.size(). i must also be at least 0.
			if(i+1 > cursor.rows.size()){
				return;
			}
				String[] data = cursor.rows.get(i);
				
				if(data != null){
					Question question = new Question();
					question.setQuestionId(Integer.valueOf(data[0]));
					question.setCategoryId(Integer.valueOf(data[1]));
					question.setQuestionType(Integer.valueOf(data[2]));
					question.setQuestionDesc(data[3]);
					
					QuestionDetail deatil = getDeatailByType(question, data[8]);
					if(questions.isEmpty()){
						question.setQuestionNo(1);
					}else{
						question.setQuestionNo(questions.get(questions.size() - 1).getQuestionNo() + 1);
					}
					if(deatil != null){
						question.getDetails().add(deatil);
						if(questions.isEmpty()){
							deatil.setQuestionNo(1);
						}else{
							Question lastQuestion = questions.get(questions.size() - 1);
							if(question.getQuestionId() == lastQuestion.getQuestionId()){
								deatil.setQuestionNo(lastQuestion.getDetails().get(0).getQuestionNo() + 1);
							}else{
								deatil.setQuestionNo(1);
							}
						}
						deatil.setQuestionDeatilId(Integer.valueOf(data[5]));
						deatil.setQuestionDetailDesc(data[7]);
						deatil.setQuestionDetailPrompt(data[10]);
						deatil.setQuestionAnswer(data[8]);
						deatil.setUserStatus(data[17]);
						deatil.setUserAnswer(data[18]);
						deatil.setQuestion(question);
						questions.add(question);
					}
				}
		}
		
	}
	
	
	/**
	 * Per-row variant of doByCursor that loads options but never marks any as selected. The caller
	 * owns the cursor and clears it.
	 */
	public  static void doByCursorByQuestion(Database database, TableResult cursor, List<Question> questions ,int i){
		
		if(cursor != null && cursor.rows.size() > 0 ){
			if(i+1 > cursor.rows.size()){
				return;
			}
				String[] data = cursor.rows.get(i);
				
				if(data != null){
					Question question = new Question();
					question.setQuestionId(Integer.valueOf(data[0]));
					question.setCategoryId(Integer.valueOf(data[1]));
					question.setQuestionType(Integer.valueOf(data[2]));
					question.setQuestionDesc(data[3]);
					
					QuestionDetail deatil = getDeatailByType(question, data[8]);
					if(questions.isEmpty()){
						question.setQuestionNo(1);
					}else{
						question.setQuestionNo(questions.get(questions.size() - 1).getQuestionNo() + 1);
					}
					if(deatil != null){
						question.getDetails().add(deatil);
						if(questions.isEmpty()){
							deatil.setQuestionNo(1);
						}else{
							Question lastQuestion = questions.get(questions.size() - 1);
							if(question.getQuestionId() == lastQuestion.getQuestionId()){
								deatil.setQuestionNo(lastQuestion.getDetails().get(0).getQuestionNo() + 1);
							}else{
								deatil.setQuestionNo(1);
							}
						}
						deatil.setQuestionDeatilId(Integer.valueOf(data[5]));
						deatil.setQuestionDetailDesc(data[7]);
						deatil.setQuestionDetailPrompt(data[10]);
						deatil.setQuestionAnswer(data[8]);
						deatil.setUserStatus(data[17]);
						deatil.setUserAnswer(data[18]);
						deatil.setQuestion(question);
						String sql = "select * from " + DatabaseUtil.QueOpt() + " where queId = %d";
					TableResult cursor1 = null;
					try {
						cursor1 = database.get_table(String.format(Locale.getDefault(), sql, Integer.valueOf(data[5])));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					} catch (SQLite3.Exception e) {
						e.printStackTrace();
					}
					if(cursor1 != null){
						if(deatil instanceof QuestionChoose){
							for (String[] optionRow : cursor1.rows) {
								ChooseItem item = new ChooseItem();
								String id = optionRow[2];
								String name = optionRow[3];
								item.setKey(id);
								item.setValue(name);
								((QuestionChoose) deatil).getChooses().add(item);
							}
						}
						cursor1.clear();
					}
						questions.add(question);
					}
				}
		}
		
	}
	
	/**
	 * Per-row variant that loads options and marks those named in the saved user answer, so a
	 * previous attempt can be shown again. The caller owns the cursor and clears it.
	 */
	public static void doByCursorByRecord(Database database, TableResult cursor, List<Question> questions ,int i){
		
		if(cursor != null && cursor.rows.size() > 0 ){
			if(i+1 > cursor.rows.size()){
				return;
			}
				String[] data = cursor.rows.get(i);
				
				if(data != null){
					Question question = new Question();
					question.setQuestionId(Integer.valueOf(data[0]));
					question.setCategoryId(Integer.valueOf(data[1]));
					question.setQuestionType(Integer.valueOf(data[2]));
					question.setQuestionDesc(data[3]);
					
					QuestionDetail deatil = getDeatailByType(question, data[8]);
					if(questions.isEmpty()){
						question.setQuestionNo(1);
					}else{
						question.setQuestionNo(questions.get(questions.size() - 1).getQuestionNo() + 1);
					}
					if(deatil != null){
						question.getDetails().add(deatil);
						if(questions.isEmpty()){
							deatil.setQuestionNo(1);
						}else{
							Question lastQuestion = questions.get(questions.size() - 1);
							if(question.getQuestionId() == lastQuestion.getQuestionId()){
								deatil.setQuestionNo(lastQuestion.getDetails().get(0).getQuestionNo() + 1);
							}else{
								deatil.setQuestionNo(1);
							}
						}
						deatil.setQuestionDeatilId(Integer.valueOf(data[5]));
						deatil.setQuestionDetailDesc(data[7]);
						deatil.setQuestionDetailPrompt(data[10]);
						deatil.setQuestionAnswer(data[8]);
						deatil.setUserStatus(data[17]);
						deatil.setUserAnswer(data[18]);
						deatil.setQuestion(question);
						String sql = "select * from " + DatabaseUtil.QueOpt() + " where queId = %d";
					TableResult cursor1 = null;
					try {
						cursor1 = database.get_table(String.format(Locale.getDefault(), sql, Integer.valueOf(data[5])));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					} catch (SQLite3.Exception e) {
						e.printStackTrace();
					}
					if(cursor1 != null){
						if(deatil instanceof QuestionChoose){
							for (String[] optionRow : cursor1.rows) {
								ChooseItem item = new ChooseItem();
								String id = optionRow[2];
								String name = optionRow[3];
								item.setKey(id);
								item.setValue(name);
								if(!TextUtils.isEmpty(data[18])){
									String[] userAnswer = data[18].split("\\s");
									for (String key : userAnswer) {
										if(key.equalsIgnoreCase(optionRow[2])){
											item.setSelected(true);
											break;
										}
									}
								}
								((QuestionChoose) deatil).getChooses().add(item);
							}
						}
						cursor1.clear();
					}
						questions.add(question);
					}
				}
		}
		
	}
	
	/**
	 * Routes one row to a per-row builder by the label "Question", "Record", "Random" or "KsTest".
	 * Any other label does nothing. count is passed on only to the exam builder.
	 */
	public static void doByCursor(String type, Database database, TableResult cursor, int count,List<Question> questions ,int i){
		if (type == "Question"){
			doByCursorByQuestion(database, cursor, questions,i);
			
		} else if (type == "Record"){
			doByCursorByRecord(database, cursor, questions,i);
		} else if (type == "Random"){
			doByCursorRandom(database, cursor, questions,i);
			
		} else if (type == "KsTest"){
			doCursorExamByRandom(database, cursor,count, questions,i);
			
		}
	}
	
	/**
	 * Per-row builder for exams. It loads options without marking any as selected, and it releases
	 * the cursor when it handles the last index. Callers therefore finish a pass on index
	 * rows.size()-1.
	 */
	public static void doCursorExamByRandom(Database database, TableResult cursor,int count, List<Question> questions ,int index){
		
		if(cursor != null && cursor.rows.size() > 0 ){
			// There is no bounds check on index here. It must stay below rows.size().
			String[] data = cursor.rows.get(index);
			
			if(data != null){
				Question question = new Question();
				question.setQuestionId(Integer.valueOf(data[0]));
				question.setCategoryId(Integer.valueOf(data[1]));
				question.setQuestionType(Integer.valueOf(data[2]));
				question.setQuestionDesc(data[3]);
				
				QuestionDetail deatil = getDeatailByType(question, data[8]);
				if(questions.isEmpty()){
					question.setQuestionNo(1);
				}else{
					question.setQuestionNo(questions.get(questions.size() - 1).getQuestionNo() + 1);
					question.getQuestionNo();
				}
				if(deatil != null){
					question.getDetails().add(deatil);
					if(questions.isEmpty()){
						deatil.setQuestionNo(1);
					}else{
						Question lastQuestion = questions.get(questions.size() - 1);
						if(question.getQuestionId() == lastQuestion.getQuestionId()){
							deatil.setQuestionNo(lastQuestion.getDetails().get(0).getQuestionNo() + 1);
						}else{
							deatil.setQuestionNo(1);
						}
					}
					deatil.setQuestionDeatilId(Integer.valueOf(data[5]));
					deatil.setQuestionDetailDesc(data[7]);
					deatil.setQuestionDetailPrompt(data[10]);
					deatil.setQuestionAnswer(data[8]);
					deatil.setUserStatus(data[17]);
					deatil.setUserAnswer(data[18]);
					deatil.setQuestion(question);
					String sql = "select * from " + DatabaseUtil.QueOpt() + " where queId = %d";
				TableResult cursor1 = null;
				try {
					cursor1 = database.get_table(String.format(Locale.getDefault(), sql, Integer.valueOf(data[5])));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (SQLite3.Exception e) {
					e.printStackTrace();
				}
				if(cursor1 != null){
					if(deatil instanceof QuestionChoose){
						for (String[] optionRow : cursor1.rows) {
							ChooseItem item = new ChooseItem();
							String id = optionRow[2];
							String name = optionRow[3];
							item.setKey(id);
							item.setValue(name);
							((QuestionChoose) deatil).getChooses().add(item);
						}
					}
					cursor1.clear();
				}
					questions.add(question);
				}
			}
			// Example: with 20 rows, the call for index 19 clears the table and earlier calls
			// leave it intact.
			if(cursor.rows.size() == (index+1)){
				cursor.clear();
			}
		}
	}
	
	/**
	 * Works like the exam builder, but any index of 100 or more is ignored, so at most the first
	 * 100 rows of a shuffled result become questions. Example: with 250 rows, index 99 is the last
	 * row built. Since 99 is not the last index, the cursor is left for the caller to clear. With
	 * 50 rows, index 49 clears it here.
	 */
	public static void doByCursorRandom(Database database, TableResult cursor, List<Question> questions,int i){
		if(i >= 100){
			return;
		}
		if(cursor != null && cursor.rows.size() > 0 ){
			String[] data = cursor.rows.get(i);
			if(data != null){
				Question question = new Question();
				question.setQuestionId(Integer.valueOf(data[0]));
				question.setCategoryId(Integer.valueOf(data[1]));
				question.setQuestionType(Integer.valueOf(data[2]));
				question.setQuestionDesc(data[3]);
				
				QuestionDetail deatil = getDeatailByType(question, data[8]);
				if(questions.isEmpty()){
					question.setQuestionNo(1);
				}else{
					question.setQuestionNo(questions.get(questions.size() - 1).getQuestionNo() + 1);
					question.getQuestionNo();
				}
				if(deatil != null){
					question.getDetails().add(deatil);
					if(questions.isEmpty()){
						deatil.setQuestionNo(1);
					}else{
						Question lastQuestion = questions.get(questions.size() - 1);
						if(question.getQuestionId() == lastQuestion.getQuestionId()){
							deatil.setQuestionNo(lastQuestion.getDetails().get(0).getQuestionNo() + 1);
						}else{
							deatil.setQuestionNo(1);
						}
					}
					deatil.setQuestionDeatilId(Integer.valueOf(data[5]));
					deatil.setQuestionDetailDesc(data[7]);
					deatil.setQuestionDetailPrompt(data[10]);
					deatil.setQuestionAnswer(data[8]);
					deatil.setUserStatus(data[17]);
					deatil.setUserAnswer(data[18]);
					deatil.setQuestion(question);
					String sql = "select * from " + DatabaseUtil.QueOpt() + " where queId = %d";
				TableResult cursor1 = null;
				try {
					cursor1 = database.get_table(String.format(Locale.getDefault(), sql, Integer.valueOf(data[5])),  null);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (SQLite3.Exception e) {
					e.printStackTrace();
				}
				if(cursor1 != null){
					if(deatil instanceof QuestionChoose){
						for (String[] optionRow : cursor1.rows) {
							ChooseItem item = new ChooseItem();
							String id = optionRow[2];
							String name = optionRow[3];
							item.setKey(id);
							item.setValue(name);
							((QuestionChoose) deatil).getChooses().add(item);
						}
					}
					cursor1.clear();
				}
					questions.add(question);
				}
			}
			if(cursor.rows.size() == (i+1)){
				cursor.clear();
		  }
			
		}
	}
	
	/**
	 * Reads the sysTypeGoods value from the sysConfig table. It returns null when the query fails
	 * or the key has no row.
	 */
	public static String getSubjectType() 
	{
		Database database = MainApplication.getDb();
		String type = null;
		TableResult cursor = null;
		try {
			cursor = database.get_table("select  value from sysConfig where key = 'sysTypeGoods'");
		} catch (SQLite3.Exception e) {
			e.printStackTrace();
		}
		if(cursor != null && cursor.rows.size() > 0){
			type = cursor.rows.get(0)[0];
		}
		return type;
	}
}
