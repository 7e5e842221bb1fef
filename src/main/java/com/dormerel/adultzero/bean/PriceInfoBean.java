/*
 * Holds a price response: an int status code and message, a list of SaleBean entries, and four int
 * values named after payment channels. Each field is read and written only through its plain
 * getter and setter.
 */
package com.dormerel.adultzero.bean;

import java.util.ArrayList;

public class PriceInfoBean {
    private int code;
    private String msg;

    /**
     * Null until setSaleList is called. The getter returns this same list object, so callers that
     * change it also change the bean.
     */
    private ArrayList<SaleBean> saleList;

    private int alipay;
    private int cardpay;
    private int wechatpay;
    private int liyupay;


    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public ArrayList<SaleBean> getSaleList() {
        return saleList;
    }

    public void setSaleList(ArrayList<SaleBean> saleList) {
        this.saleList = saleList;
    }

    public int getAlipay() {
        return alipay;
    }

    public void setAlipay(int alipay) {
        this.alipay = alipay;
    }

    public int getCardpay() {
        return cardpay;
    }

    public void setCardpay(int cardpay) {
        this.cardpay = cardpay;
    }

    public int getWechatpay() {
        return wechatpay;
    }

    public void setWechatpay(int wechatpay) {
        this.wechatpay = wechatpay;
    }

    public int getLiyupay() {
        return liyupay;
    }

    public void setLiyupay(int liyupay) {
        this.liyupay = liyupay;
    }
}
