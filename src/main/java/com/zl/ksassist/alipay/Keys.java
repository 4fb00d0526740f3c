/*
 * Reads the payment merchant settings from string resources through MainApplication.getContext()
 * on every call, so the values follow the resources and are not cached here.
 */
package com.zl.ksassist.alipay;

import com.zl.ksassist.MainApplication;
import com.zl.ksassist.R;

/**
 * 支付宝商户设置（res/values/strings_pay.xml）；合作者身份为空时不提供支付宝付款。
 */
public class Keys {

	/** 合作者身份（PID） */
	public static String PARTNER() {
		return MainApplication.getContext().getString(R.string.alipay_partner);
	}

	/** 收款支付宝账号 */
	public static String SELLER() {
		return MainApplication.getContext().getString(R.string.alipay_seller);
	}

	/** 商户 RSA 私钥（PKCS8，base64） */
	public static String PRIVATE() {
		return MainApplication.getContext().getString(R.string.alipay_private);
	}
}
