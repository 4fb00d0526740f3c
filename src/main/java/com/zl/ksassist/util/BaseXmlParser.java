/*
 * Holds an XmlPullParser for subclasses, created from the xmlpull factory when the object is
 * built, and closes input streams for them. If the factory fails, xmlParser is left null, so it
 * must be checked before parsing.
 */
package com.zl.ksassist.util;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class BaseXmlParser {

	/** 编码格式 */
	protected static final String UTF_8 = "UTF-8";

	/** xmlpull包中的XmlPullParser接口用于解析xml文件，可以以流的形式解析xml文件 */
	protected XmlPullParser xmlParser;

	public BaseXmlParser() {
		initXmlParser();
	}

	/**
	 * 初始化XmlParser，失败时置为null
	 */
	public void initXmlParser() {
		try {
			xmlParser = XmlPullParserFactory.newInstance().newPullParser();
		} catch (XmlPullParserException e) {
			xmlParser = null;
			e.printStackTrace();
		}
	}

	/**
	 * 关闭输入流
	 * 
	 * @param input
	 *            要关闭的输入流，可为null
	 */
	public void closeInputStream(InputStream input) {
		if (input != null) {
			try {
				input.close();
				// Runs only after a successful close; a failing close skips it and only logs.
				System.gc();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
