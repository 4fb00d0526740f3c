/*
 * Mutable description of one table during data repair: its name, create statement and columns, and
 * whether it is created or extended. Every field starts as null or 0 until set.
 */
package com.zl.ksassist.db;

import java.util.List;

/**
 * 数据修复时一张表的信息：表名、建表语句、列集合。
 * type：0 = 旧库中没有该表，按 sql 新建；1 = 旧库已有该表，typeList 为需要补加的列。
 */
public class TableType {
	private String tableName;
	private String sql;
	private List<TypeData> typeList;
	private int type;

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public List<TypeData> getTypeList() {
		return typeList;
	}

	public void setTypeList(List<TypeData> typeList) {
		this.typeList = typeList;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
