/*
 * Decrypts legacy question-bank bytes with Blowfish in ECB mode through one shared instance. The
 * key comes from the BLOWFISH_KEY system property when the class loads and can be replaced with
 * setKey. init builds a fresh Cipher or clears it, and decrypt uses whatever cipher is set. Both
 * methods are synchronized on the instance, so a key change cannot land in the middle of a
 * decrypt.
 */
package com.zl.ksassist.blowfish;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 旧版题库（isNewDb() == false）文本的解密：调用方把 Base64 解出的字节交给 decrypt，
 * 用 Blowfish（ECB，8 字节一组，无填充，标准大端字序）解密到等长的输出里，再按 GBK 转成文字。
 *
 * 树中没有密钥，所以密钥是一项设置：启动时读取系统属性 BLOWFISH_KEY（默认空），
 * 也可在运行时调用 setKey。没有密钥时 decrypt 原样复制输入。
 * 密钥长 1～56 字节（少于 8 字节时按整份重复补长，与 Blowfish 的密钥编排等价）。
 */
public class BlowFish {

	/** 存放密钥的系统属性名 */
	public static final String BLOWFISH_KEY = "BLOWFISH_KEY";

	public static final BlowFish instance = new BlowFish(System.getProperty(BLOWFISH_KEY, ""));

	/** null 表示没有密钥 */
	private Cipher cipher;

	private BlowFish(String key) {
		init(key == null ? null : key.getBytes(StandardCharsets.UTF_8));
	}

	/** 设置密钥（UTF-8 字节）；null 或空串表示不解密 */
	public static void setKey(String key) {
		setKey(key == null ? null : key.getBytes(StandardCharsets.UTF_8));
	}

	/** 设置密钥字节；null 或空表示不解密 */
	public static void setKey(byte[] key) {
		instance.init(key);
	}

	private synchronized void init(byte[] key) {
		if (key == null || key.length == 0) {
			cipher = null;
			return;
		}
		if (key.length > 56) {
			throw new IllegalArgumentException("Blowfish key longer than 56 bytes");
		}
		byte[] k = key;
		// Short keys are repeated whole until they reach at least 8 bytes: a 3-byte key grows to 6
		// bytes, then to 9.
		while (k.length < 8) {
			byte[] longer = new byte[k.length + key.length];
			System.arraycopy(k, 0, longer, 0, k.length);
			System.arraycopy(key, 0, longer, k.length, key.length);
			k = longer;
		}
		try {
			Cipher c = Cipher.getInstance("Blowfish/ECB/NoPadding");
			c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k, "Blowfish"));
			// Assigned only after init succeeds, so a key that fails here keeps the previous
			// cipher.
			cipher = c;
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException("Blowfish unavailable: " + e.getMessage(), e);
		}
	}

	/**
	 * 把 in 的前 len 个字节解密到 out（同样长度）。只解密完整的 8 字节分组，
	 * 末尾不足一组的字节原样复制。没有密钥时整体原样复制。
	 */
	public synchronized void decrypt(byte[] in, int len, byte[] out) {
		// Only whole 8-byte blocks go through NoPadding; with len 20, 16 bytes are decrypted and
		// the last 4 are copied unchanged.
		int whole = cipher == null ? 0 : len - len % 8;
		if (whole > 0) {
			try {
				cipher.doFinal(in, 0, whole, out, 0);
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException(e);
			}
		}
		System.arraycopy(in, whole, out, whole, len - whole);
	}
}
