/*
 * Signs the UTF-8 bytes of content with SHA1withRSA, using a base64 PKCS8 private key, and returns
 * the signature as one base64 line (NO_WRAP). Any failure, from a bad key to a missing algorithm,
 * becomes an IllegalStateException.
 */
package com.zl.ksassist.alipay;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * 订单串的 RSA 签名（sign_type="RSA"）。
 */
public class Rsa {

	/**
	 * SHA1withRSA 签名，结果 base64；私钥为 PKCS8 base64。
	 */
	public static String sign(String content, String privateKey) {
		try {
			PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT));
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(spec));
			signature.update(content.getBytes("UTF-8"));
			return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException("RSA sign failed", e);
		}
	}
}
