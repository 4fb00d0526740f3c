/*
 * Area node of the subject list, holding its subjects in a list that is created once and never
 * replaced.
 */
package com.zl.ksassist.activity.subject;

import java.util.ArrayList;
import java.util.List;

/**
 * 地区节点：其下的科目列表。
 */
public class Address extends SubParent {
	private final List<Subject> subject = new ArrayList<Subject>();

	/** 该地区下的科目，不为 null */
	public List<Subject> getSubject() {
		return subject;
	}
}
