/*
 * Holds the server endpoint addresses, each built by appending a fixed path to one base URL.
 */
package com.dormerel.adultzero.net;

public class URLUtils {

    /**
     * This value is read once, when the class initializes. The adultzero.url system property must
     * therefore be set before any member here is first used, or the built-in default applies. The
     * base has no trailing slash, so every path below starts with one.
     */
    public static final String URL = System.getProperty("adultzero.url", "http://203.0.113.10");

    public static final String GET_PAY_INFO_URL = URL+"/appman/payment/alipay/pay";
    public static final String ADD_POINT_URL = URL+"/csliyu_cms/App005Action.action";
    public static final String SPEND_POINT_URL = URL+"/appman/customer/integral/spend";
    public static final String QUERY_POINT_URL = URL+"/appman/customer/integral/query";
    public static final String MODIFY_PWD_URL = URL+"/csliyu_cms/App004Action.action";
    public static final String REGISTER_URL = URL+"/appman/customer/register";
    public static final String LOGIN_URL = URL+"/appman/customer/login";
    public static final String GET_FEEDBACK_URL = URL+"/csliyu_cms/App011Action.action";
    public static final String GET_PRICE_URL = URL+"/appman/app/appinfo/sales/querySales";
    public static final String GET_CHECK_UPDATE_URL = URL+"/appman/app/version/checkUpdate";
    public static final String GET_PAY_FAILED_URL = URL+"/csliyu_cms/App013Action.action";
    public static final String RESET_PWD = URL+"/appman/customer/password/reset";
    public static final String GET_WEXIN_PAYINFO_URL = URL+"/appman/payment/wxpay/unifiedorder";
    public static final String WANSHAN_USER_INFO = URL+"/appman/customer/info/prefect";
    public static final String PHONE_SEND_CODE = URL+"/appman/app/sms/sendVcode";

}
