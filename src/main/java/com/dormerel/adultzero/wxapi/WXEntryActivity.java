/*
 * Receives callbacks from the WeChat SDK. onCreate builds an API object with the app id from
 * WXPayEntryActivity and passes the launching intent to it, and the SDK reports back through onReq
 * or onResp. Every response closes the activity; a successful one shows a toast first.
 */
package com.dormerel.adultzero.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler{

	private IWXAPI api;
	private String appId;
	private String secret;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		appId = WXPayEntryActivity.WX_APPID;
		api = WXAPIFactory.createWXAPI(this, appId, false);

		api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onReq(BaseReq req) {
		Log.e("msg", "resp:" + req);   
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.e("msg", "resp:" + resp.errCode);

		// ERR_OK means the request succeeded in WeChat. Every other code, a cancel for example,
		// closes the screen without a message.
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			Toast.makeText(this, "分享成功", 200).show();
			finish();
			break;
		default:
			finish();
			break;
		}
	}

}
