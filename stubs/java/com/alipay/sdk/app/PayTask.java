// Stand-in for the Alipay SDK (com.alipay.sdk), not the real one: payV2 always answers unpaid.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

	public PayTask(Activity activity) {
	}

	/** Answers resultStatus 6001 (user cancelled): nothing is paid. */
	public Map<String, String> payV2(String orderInfo, boolean showLoading) {
		Map<String, String> result = new HashMap<String, String>();
		result.put("resultStatus", "6001");
		result.put("result", "");
		result.put("memo", "stand-in: no payment");
		return result;
	}
}
