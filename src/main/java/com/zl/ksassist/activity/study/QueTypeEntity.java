package com.zl.ksassist.activity.study;

/**
 * 新建配套练习时的一种题型（studyDiyNew.php 的 typelist）。
 */
class QueTypeEntity {
	String queTypeId;
	/** 该题型最多可选的题数 */
	int limit;
	String queTypeName;
	/** 用户输入的题数，0 为未输入 */
	int enterNumber;
}
