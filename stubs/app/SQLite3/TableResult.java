package SQLite3;

import java.util.Vector;

/**
 * 替身：代替原生 javasqlite 风格 JNI 封装中的查询结果类；原生部分不在树中。
 * 由 Database.get_table 填充：column 为列名，rows 每行一个 String[]，SQL NULL 的单元格为 null。
 */
public class TableResult {

	/** 列名（无结果行时也会给出） */
	public String[] column = new String[0];

	/** 结果行 */
	public Vector<String[]> rows = new Vector<String[]>();

	/** 清空结果 */
	public void clear() {
		column = new String[0];
		rows.clear();
	}
}
