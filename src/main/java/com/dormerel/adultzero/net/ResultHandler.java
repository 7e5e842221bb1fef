/*
 * Turns JSON response strings from the server into bean objects, with one parser per kind of
 * response. Each parser returns null for a null string, then reads the shared envelope fields
 * rspcode and rspmsg, then copies fields specific to that kind, some from the top level and some
 * from inside a data object. Parse and field errors are caught and printed. Callers therefore get
 * null, a partly filled bean or a full one, and must compare the bean's code with MSG_CODE_NORMAL
 * themselves.
 */
package com.dormerel.adultzero.net;

import android.content.Context;

import com.dormerel.adultzero.bean.ChangePointBean;
import com.dormerel.adultzero.bean.JsonResultBean;
import com.dormerel.adultzero.bean.PayInfoBean;
import com.dormerel.adultzero.bean.PriceInfoBean;
import com.dormerel.adultzero.bean.QueryPointBean;
import com.dormerel.adultzero.bean.SaleBean;
import com.dormerel.adultzero.bean.UserBean;
import com.dormerel.adultzero.update.VersionBean;
import com.tencent.mm.sdk.modelpay.PayReq;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResultHandler {

    private Context mContext;

    /**
     * This is the success value of rspcode. optInt yields 0 for a missing or non-numeric key, so a
     * response with no rspcode also counts as normal.
     */
    public static final int MSG_CODE_NORMAL = 0;

    public ResultHandler(Context mContext) {
        this.mContext = mContext;
    }

    public PayInfoBean getPayInfoBean(String json) {
        if (json == null) {
            return null;
        }
        PayInfoBean bean = null;
        try {
            // Text that is not valid JSON makes the constructor throw before the bean exists, so
            // the method returns null.
            JSONObject object = new JSONObject(json);
            bean = new PayInfoBean();
            bean.setCode(object.optInt("rspcode"));
            bean.setMsg(object.optString("rspmsg"));
            bean.setInfo(object.optString("data"));
            bean.setOrderNumber(object.optString("out_trade_no"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bean;
    }

    public PayInfoBean getPayReq(String json) {
        if (json == null) {
            return null;
        }
        // Unlike the other parsers, this one creates the bean before parsing, so malformed JSON
        // gives an empty bean instead of null.
        PayInfoBean bean = new PayInfoBean();
        try{
            PayReq request = new PayReq();
            JSONObject object = new JSONObject(json);
            bean.setCode(object.optInt("rspcode"));
            bean.setMsg(object.optString("rspmsg"));
            JSONObject values = object.optJSONObject("data");
            // Each signing field is read with getString, which throws if the key is missing. The
            // catch then leaves a bean with code and message but no PayReq and no order number,
            // because the order-number line is never reached.
            if(values != null){
                // appId and extData are set on the client, not read from the response.
                request.appId = "WX_APP_ID_PLACEHOLDER";
                request.partnerId = values.getString("partnerid");
                request.prepayId= values.getString("prepayid");
                request.nonceStr= values.getString("noncestr");
                request.timeStamp= values.getString("timestamp");
                request.packageValue = values.getString("package");
                request.sign= values.getString("sign");
                request.extData = "app data";
                bean.setPayReq(request);
            }
            // This line also runs when data is absent, so a reply without data still carries its
            // order number.
            bean.setOrderNumber(object.optString("out_trade_no"));

        }catch (Exception e) {
            e.printStackTrace();
        }
        return bean;
    }

    public PriceInfoBean getPriceInfoBean(String json) {
        if (json == null) {
            return null;
        }
        PriceInfoBean bean = null;
        try {
            JSONObject object = new JSONObject(json);
            bean = new PriceInfoBean();
            bean.setCode(object.optInt("rspcode"));
            bean.setMsg(object.optString("rspmsg"));
            JSONObject values = object.optJSONObject("data");
            // The list and payment flags are parsed only on success. If data or its list is
            // absent, the null dereference is caught and the bean keeps only code and message.
            if(bean.getCode() == MSG_CODE_NORMAL){
                JSONArray array = values.optJSONArray("list");
                ArrayList<SaleBean> list = new ArrayList<>();
                // For example, list [{"price":30,"priceRate":0.8}] yields one SaleBean with price
                // 30 and sale 0.8. getInt and getDouble throw on a missing or non-numeric entry,
                // which drops the whole list and the flags after it.
                for(int i=0; i<array.length(); i++){
                    SaleBean b = new SaleBean();
                    JSONObject obj = array.getJSONObject(i);
                    b.setPrice(obj.getInt("price"));
                    b.setSale(obj.getDouble("priceRate"));
                    list.add(b);
                }
                bean.setSaleList(list);

                // Each payment flag defaults to 0 when absent.
                bean.setAlipay(values.optInt("alipay"));
                bean.setCardpay(values.optInt("cardpay"));
                bean.setWechatpay(values.optInt("wechatpay"));
                bean.setLiyupay(values.optInt("liyupay"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return bean;
    }

    public JsonResultBean getJsonResultBean(String json) {
        if (json == null) {
            return null;
        }
        JsonResultBean bean = null;
        try {
            JSONObject object = new JSONObject(json);
            bean = new JsonResultBean();
            bean.setCode(object.optInt("rspcode"));
            bean.setMsg(object.optString("rspmsg"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bean;
    }

    public QueryPointBean getQueryPointBean(String json) {
        if (json == null) {
            return null;
        }
        QueryPointBean bean = null;
        try {
            JSONObject object = new JSONObject(json);
            bean = new QueryPointBean();
            bean.setCode(object.optInt("rspcode"));
            bean.setMsg(object.optString("rspmsg"));
            // The points total is read from the top level, not from inside data.
            bean.setCountPoints(object.optInt("integral"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bean;
    }

    public VersionBean getVersionBean(String json) {
        if (json == null) {
            return null;
        }
        VersionBean bean = null;
        try {
            JSONObject object = new JSONObject(json);
            bean = new VersionBean();
            bean.setCode(object.optInt("rspcode"));
            bean.setMsg(object.optString("rspmsg"));
            // data is read without checking rspcode. When data is absent, the catch leaves only
            // code and message set.
            JSONObject values = object.optJSONObject("data");
            bean.setDescription(values.optString("description"));
            bean.setDownload_url(values.optString("download_url"));
            bean.setNumber(values.optInt("number"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bean;
    }

    public ChangePointBean getChangePointBean(String json) {
        if (json == null) {
            return null;
        }
        ChangePointBean bean = null;
        try {
            JSONObject object = new JSONObject(json);
            bean = new ChangePointBean();
            bean.setCode(object.optInt("rspcode"));
            bean.setMsg(object.optString("rspmsg"));
            // The points count comes from a top-level key and is 0 when that key is absent.
            bean.setCountPoints(object.optInt("integarl"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bean;
    }

    public UserBean getUserBean(String json){
        if(json == null){
            return null;
        }
        UserBean b = null;
        try{
            JSONObject object = new JSONObject(json);
            b = new UserBean();
            b.setCode(object.optInt("rspcode"));
            b.setMsg(object.optString("rspmsg"));
            // User fields are read only when the response reports success.
            if(b.getCode() == MSG_CODE_NORMAL) {
                JSONObject values = object.optJSONObject("data");
                b.setUsername(values.optString("uid"));
                b.setPoints(values.optInt("integral"));
                // The null fallback makes a missing phone come back as null instead of an empty
                // string.
                b.setPhone(values.optString("phone", null));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return b;
    }
}
