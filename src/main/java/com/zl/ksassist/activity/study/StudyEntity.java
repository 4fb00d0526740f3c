package com.zl.ksassist.activity.study;

/**
 * 学习计划列表中的一项（studyList.php）。
 */
class StudyEntity {
	/** studyTitle */
	String name;
	/** iTime */
	String releaseTime;
	/** creUserName */
	String releaser;
	/** exercise 为 "1"：有配套练习 */
	boolean hasPractice;
	String studyId;
}
