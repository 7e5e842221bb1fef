/*
 * Builds and sends the app's server requests. Each method starts from getBaseMapParams (app
 * version code, SDK level, device model, app id, device identifier) and adds its own fields. It
 * posts them with HttpXmlClient.post to a URL from URLUtils and gives the reply string to
 * ResultHandler to parse into a bean. Each method returns only after post hands back its reply, so
 * callers such as VerifyPersonInfoActivity run them on a worker thread. One shared instance holds
 * the application context, from which most methods read the stored username as UID.
 */
package com.dormerel.adultzero.net;

import android.content.Context;
import android.util.Log;

import com.dormerel.adultzero.bean.ChangePointBean;
import com.dormerel.adultzero.bean.JsonResultBean;
import com.dormerel.adultzero.bean.PayInfoBean;
import com.dormerel.adultzero.bean.PriceInfoBean;
import com.dormerel.adultzero.bean.QueryPointBean;
import com.dormerel.adultzero.bean.UserBean;
import com.dormerel.adultzero.common.CommonUtil;
import com.dormerel.adultzero.common.Constant;
import com.dormerel.adultzero.common.PrefUtil;
import com.dormerel.adultzero.update.VersionBean;

import java.util.HashMap;
import java.util.Map;

public class LoadDataManager {
	private Context context;
	private ResultHandler resultHandler;
	/**
	 * Created on the first getInstance call and reused for every later one.
	 */
	private static LoadDataManager Instance;

	/** 获取本工具一个实例 */
	public static LoadDataManager getInstance(Context context) {
		if (Instance == null) {
			// Keeps the application context rather than the caller's, because the instance
			// outlives whichever activity first asked for it.
			Instance = new LoadDataManager(context.getApplicationContext());
		}
		return Instance;
	}

	private LoadDataManager(Context context) {
		this.context = context;
		// A single ResultHandler parses the replies of every request method.
		resultHandler = new ResultHandler(context);
	}

	// 获取支付宝订单信息
	public PayInfoBean getPayInfoBean(String MType, int UAmt, int Integral) {
		String url = URLUtils.GET_PAY_INFO_URL;
		Map<String, String> paraMap = getBaseMapParams();
		paraMap.put("MType", MType);
		// Numbers are sent as decimal strings, for example UAmt 100 becomes "100".
		paraMap.put("UAmt", UAmt + "");
		paraMap.put("Integral", Integral + "");
		// UID is always the stored username here, and Mid is a fixed "1".
		paraMap.put("UID", PrefUtil.getUsername(context));
		paraMap.put("Mid", "1");
		String result = HttpXmlClient.post(url, paraMap);
		return resultHandler.getPayInfoBean(result);
	}

	// 获取微信订单信息
	public PayInfoBean getPayInfoBean_wx(int UAmt, int Integral) {
		String url = URLUtils.GET_WEXIN_PAYINFO_URL;
		Map<String, String> paraMap = getBaseMapParams();
		// Unlike getPayInfoBean, MType is fixed to "02" rather than passed in.
		paraMap.put("MType", "02");
		paraMap.put("UAmt", UAmt + "");
		paraMap.put("Integral", Integral + "");
		paraMap.put("UID", PrefUtil.getUsername(context));
		paraMap.put("Mid", "1");
		String result = HttpXmlClient.post(url, paraMap);
		// The raw reply is logged under the tag "info" before parsing.
		Log.v("info",result);
		// This reply is parsed with getPayReq, not getPayInfoBean.
		return resultHandler.getPayReq(result);
	}

	/** 用户充值积分 */
	public ChangePointBean getAddPointBean(String UChannel, String UpayNo, int UAmt, int UIntegarl) {

		String url = URLUtils.ADD_POINT_URL;
		Map<String, String> paraMap = getBaseMapParams();
		// Map keys go out exactly as written, including the spellings Uchannel and UIntegarl, so
		// renaming one changes the request.
		paraMap.put("Uchannel", UChannel);
		paraMap.put("UAmt", UAmt + "");
		paraMap.put("UpayNo", UpayNo);
		paraMap.put("UIntegarl", UIntegarl + "");
		paraMap.put("UID", PrefUtil.getUsername(context));
		String result = HttpXmlClient.post(url, paraMap);
		return resultHandler.getChangePointBean(result);
	}

	public ChangePointBean getCheckPayFailedBean() {

		String url = URLUtils.GET_PAY_FAILED_URL;
		Map<String, String> paraMap = getBaseMapParams();
		// Only the base fields and the current UID are sent.
		paraMap.put("UID", PrefUtil.getUsername(context));
		String result = HttpXmlClient.post(url, paraMap);
		return resultHandler.getChangePointBean(result);
	}

	/** 查询用户积分 */
	public QueryPointBean getQueryPointBean() {

		String url = URLUtils.QUERY_POINT_URL;
		Map<String, String> paraMap = getBaseMapParams();
		paraMap.put("UID", PrefUtil.getUsername(context));
		String result = HttpXmlClient.post(url, paraMap);
		return resultHandler.getQueryPointBean(result);
	}

	/** 查询版本更新信息 */
	public VersionBean getCheckUpdateBean(int codenum) {
		String url = URLUtils.GET_CHECK_UPDATE_URL;
		Map<String, String> paraMap = getBaseMapParams();
		// CodeNum is the version code the caller passes in, which is sent alongside the VID from
		// the base fields.
		paraMap.put("CodeNum", codenum + "");
		paraMap.put("UID", PrefUtil.getUsername(context));
		String result = HttpXmlClient.post(url, paraMap);
		return resultHandler.getVersionBean(result);
	}

	/** 查询积分价格 */
	public PriceInfoBean getPriceInfoBean() {

		String url = URLUtils.GET_PRICE_URL;
		Map<String, String> paraMap = getBaseMapParams();
		paraMap.put("UID", PrefUtil.getUsername(context));
		String result = HttpXmlClient.post(url, paraMap);
		return resultHandler.getPriceInfoBean(result);
	}

	/** 用户消费积分 */
	public ChangePointBean getSpendPointBean(int UIntegarl) {
		String url = URLUtils.SPEND_POINT_URL;
		Map<String, String> paraMap = getBaseMapParams();
		paraMap.put("UIntegarl", UIntegarl + "");
		// The channel is fixed to "1" for every spend request.
		paraMap.put("Uchannel", "1");
		paraMap.put("UID", PrefUtil.getUsername(context));

		String result = HttpXmlClient.post(url, paraMap);
		return resultHandler.getChangePointBean(result);
	}

	public JsonResultBean getRegisterBean(String name, String pwd) {

		String url = URLUtils.REGISTER_URL;
		Map<String, String> paraMap = getBaseMapParams();
		// Registration uses the given name as UID instead of the stored username, since no user is
		// stored yet.
		paraMap.put("UID", name);
		paraMap.put("UPWD", pwd);
		String result = HttpXmlClient.post(url, paraMap);
		return resultHandler.getJsonResultBean(result);
	}

	public JsonResultBean getWanshanBean(String phone, String verifyCode) {

		String url = URLUtils.WANSHAN_USER_INFO;
		Map<String, String> paraMap = getBaseMapParams();
		// UID is the stored username, while the phone being confirmed goes separately as UPhoneNO.
		paraMap.put("UID", PrefUtil.getUsername(context));
		paraMap.put("UPhoneNO", phone);
		paraMap.put("UPhoneCheckNO", verifyCode);
		String result = HttpXmlClient.post(url, paraMap);
		return resultHandler.getJsonResultBean(result);
	}

	public JsonResultBean getResetPwdBean(String phone, String pwd, String verifyCode) {

		String url = URLUtils.RESET_PWD;
		Map<String, String> paraMap = getBaseMapParams();
		// Password reset sends the phone number as both UID and UPhoneNO.
		paraMap.put("UID", phone);
		paraMap.put("UPhoneNO", phone);
		paraMap.put("UPhoneCheckNO", verifyCode);
		paraMap.put("UPWD", pwd);

		String result = HttpXmlClient.post(url, paraMap);
		return resultHandler.getJsonResultBean(result);
	}

	public JsonResultBean getPhoneSendBean(String phone, String BusinessName) {

		String url = URLUtils.PHONE_SEND_CODE;
		Map<String, String> paraMap = getBaseMapParams();
		paraMap.put("UID", PrefUtil.getUsername(context));
		paraMap.put("phone", phone);
		// The business tag selects the purpose; VerifyPersonInfoActivity passes
		// "USER_INFO_PREFECT".
		paraMap.put("business", BusinessName);

		String result = HttpXmlClient.post(url, paraMap);
		return resultHandler.getJsonResultBean(result);
	}

	public JsonResultBean getModifyBean(String pwd1, String pwd2) {

		String url = URLUtils.MODIFY_PWD_URL;
		Map<String, String> paraMap = getBaseMapParams();
		paraMap.put("UID", PrefUtil.getUsername(context));
		paraMap.put("UPWD1", pwd1);
		paraMap.put("UPWD2", pwd2);
		String result = HttpXmlClient.post(url, paraMap);
		return resultHandler.getJsonResultBean(result);
	}

	public UserBean getLoginBean(String name, String pwd) {

		String url = URLUtils.LOGIN_URL;
		Map<String, String> paraMap = getBaseMapParams();
		paraMap.put("UID", name);
		paraMap.put("UPWD", pwd);
		String result = HttpXmlClient.post(url, paraMap);
		UserBean userBean = resultHandler.getUserBean(result);
		return userBean;
	}

	public JsonResultBean getFeedback(String msg,String uname) {

		String url = URLUtils.GET_FEEDBACK_URL;
		Map<String, String> paraMap = getBaseMapParams();
		paraMap.put("FType", "1");
		paraMap.put("FeedBackInfo", msg);
		// The UID key is added only when uname is non-null, so anonymous feedback omits it
		// entirely.
		if(uname!=null)
		    paraMap.put("UID", uname);
		String result = HttpXmlClient.post(url, paraMap);
		return resultHandler.getJsonResultBean(result);
	}

	/**
	 * 获取基础参数：VID、SID、AID、PID、UDID
	 */
	public Map<String, String> getBaseMapParams() {

		// A fresh map is built on each call, so keys one request adds never leak into another.
		Map<String, String> params = new HashMap<String, String>();
		String vID = CommonUtil.getVersionCode(context) + "";
		String sID = CommonUtil.getAndroidSDKVersion() + "";
		String PID = CommonUtil.getOSModel();
		String AID = Constant.APP_ID;
		// UDID comes from CommonUtil.getLocalMacInfo.
		String UDID = CommonUtil.getLocalMacInfo(context);
		// base param
		params.put("VID", vID);
		params.put("SID", sID);
		params.put("PID", PID);
		params.put("AID", AID);
		params.put("UDID", UDID);

		return params;
	}
}
