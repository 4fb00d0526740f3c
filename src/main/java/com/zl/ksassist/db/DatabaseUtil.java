package com.zl.ksassist.db;

/**
 * 题库（files/zhukao/&lt;科目 key&gt;/MedicalDB.db）中的表名，以及当前做题模式。
 * 表由服务器随题库一起建好；应用只增加列（下载后）和修复时重建。
 */
public class DatabaseUtil {

	/** 普通题库 */
	public static final int MODE_NORMAL = 0;
	/** 押题 */
	public static final int MODE_YATI = 1;
	/** 圈题 */
	public static final int MODE_QUANTI = 3;

	private static volatile int curMode = MODE_NORMAL;

	/** 章节表 */
	public static String Cate() {
		return "tCate";
	}

	/** 题组（公共题干）表 */
	public static String CateList() {
		return "tCateList";
	}

	/** 试题表（含用户的做题状态、答案、笔记、收藏） */
	public static String Que() {
		return "tQue";
	}

	/** 选项表 */
	public static String QueOpt() {
		return "tQueOpt";
	}

	/** 用户操作记录表 */
	public static String QueLog() {
		return "tQueLog";
	}

	/** 题型表（下载后加了 count 列：智能组卷每种题型的题数） */
	public static String QueType() {
		return "tQueType";
	}

	/**
	 * 当前模式：0 普通题库，1 押题，3 圈题；其它值按 0 处理。
	 * QuestionTable.tikuValidate() 据此选择哪种授权。
	 */
	public static int getCurMode() {
		return curMode;
	}

	/** 进入押题/圈题等界面时设置，离开时设回 MODE_NORMAL */
	public static void setCurMode(int mode) {
		curMode = mode;
	}
}
