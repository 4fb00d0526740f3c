/*
 * Holds one tag's name with its begin and end index.
 */
package com.zl.ksassist.util;

/**
 * 富文本中一个图片标签的位置和名称
 */
public class EmotionTag {
    public int beginIdx;
    public int endIdx;
    public String tagName;
}
