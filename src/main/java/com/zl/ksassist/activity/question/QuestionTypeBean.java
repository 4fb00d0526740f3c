/*
 * Mutable bean for one question type in a generated paper. It pairs the type's id and name with
 * the chosen count and the available total, and only has getters and setters, with nothing tying
 * count to total.
 */
package com.zl.ksassist.activity.question;

/**
 * 智能组卷中的一种题型。字段名 id/name/count/total 不能改：KSActivity 用 Gson 存取。
 */
public class QuestionTypeBean {
	/** tQueType.queTypeId */
	private int id;
	/** tQueType.queTypeName */
	private String name;
	/** 组卷时该题型的题数（tQueType.count，默认 20） */
	private int count;
	/** 该题型可用（未删除）的题数 */
	private int total;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}
}
