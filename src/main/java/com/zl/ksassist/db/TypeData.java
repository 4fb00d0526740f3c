package com.zl.ksassist.db;

import java.util.List;

/**
 * 数据修复时表中的一列：PRAGMA table_info 的一行（cid, name, type, notnull, dflt_value, pk），
 * 以及该列按行顺序取出的全部值（typeValue，可修改的列表）。
 */
public class TypeData {
	private int cid;
	private String typeName;
	private String type;
	/**
	 * As in table_info, 1 when the column is declared NOT NULL, otherwise 0.
	 */
	private int notnull;
	private String defaultvalue;
	/**
	 * As in table_info, 0 for a column outside the primary key, else the column's 1-based position
	 * within that key.
	 */
	private int pk;
	private List<String> typeValue;

	public int getCid() {
		return cid;
	}

	public void setCid(int cid) {
		this.cid = cid;
	}

	/** 列名 */
	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	/** 声明的列类型 */
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getNotnull() {
		return notnull;
	}

	public void setNotnull(int notnull) {
		this.notnull = notnull;
	}

	/** 默认值，可能为 null */
	public String getDefaultvalue() {
		return defaultvalue;
	}

	public void setDefaultvalue(String defaultvalue) {
		this.defaultvalue = defaultvalue;
	}

	public int getPk() {
		return pk;
	}

	public void setPk(int pk) {
		this.pk = pk;
	}

	public List<String> getTypeValue() {
		return typeValue;
	}

	public void setTypeValue(List<String> typeValue) {
		this.typeValue = typeValue;
	}
}
