/*
 * Static, stateless string helpers: restoring backslash-u escapes, a hex MD5 digest, and regex
 * checks for allowed characters, mainland mobile numbers and email addresses.
 */
package com.zl.ksassist.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {

    private static final Pattern UNICODE = Pattern.compile("\\\\u([0-9a-fA-F]{4})");

    /**
     * 还原 \\uXXXX 形式的 unicode 转义字符
     */
    public static String decodeUnicode(String s) {
        Matcher m = UNICODE.matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1), 16))));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * 32 位小写十六进制 MD5（UTF-8）
     */
    public static String getMd5Password(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff lifts the signed byte into 0–255, so -1 prints as ff rather than
                // ffffffff; %02x pads to two digits, so the 16 digest bytes give 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 只允许数字、英文字母和中文
     */
    public static boolean checkContent(String s) {
        // matches needs the whole string to fit and + needs at least one character, so an empty
        // string fails as well as null.
        return s != null && s.matches("[0-9a-zA-Z\\u4e00-\\u9fa5]+");
    }

    /**
     * 中国大陆手机号
     */
    public static boolean isMobileNO(String s) {
        // Exactly 11 digits: 1, then 3–9, then nine more, so 13900000033 passes and 1390000000 (10
        // digits) fails.
        return s != null && s.matches("1[3-9]\\d{9}");
    }

    public static boolean isEmail(String s) {
        return s != null && s.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
    }
}
