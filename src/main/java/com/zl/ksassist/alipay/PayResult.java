/*
 * Copies resultStatus and result out of the payment result map; a null map or a missing key leaves
 * that field null.
 */
package com.zl.ksassist.alipay;

import java.util.Map;

/**
 * PayTask.payV2 的结果：resultStatus（9000 为支付成功）和 result。
 */
public class PayResult {
	private String resultStatus;
	private String result;

	public PayResult(Map<String, String> raw) {
		if (raw == null) {
			return;
		}
		resultStatus = raw.get("resultStatus");
		result = raw.get("result");
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getResult() {
		return result;
	}
}
