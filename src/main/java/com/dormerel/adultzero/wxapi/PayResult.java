/*
 * Copies the resultStatus, result and memo keys out of a pay reply map when constructed; a missing
 * key leaves its field null.
 */
package com.dormerel.adultzero.wxapi;

import java.util.Map;

/**
 * 支付宝 PayTask.payV2 返回结果：resultStatus、result、memo
 */
public class PayResult {
	private String resultStatus;
	private String result;
	private String memo;

	public PayResult(Map<String, String> rawResult) {
		resultStatus = rawResult.get("resultStatus");
		result = rawResult.get("result");
		memo = rawResult.get("memo");
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getResult() {
		return result;
	}
}
