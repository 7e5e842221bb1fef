package com.dormerel.adultzero.bean;

import com.tencent.mm.sdk.modelpay.PayReq;

/**
 * Plain reply holder for an order: status code, message, the Alipay order string (info), the
 * order number and the WeChat pay request. payReq stays null unless it is set.
 */
public class PayInfoBean extends JsonResultBean {
    private String info;
    private String orderNumber;
    private PayReq payReq;

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }

    public PayReq getPayReq() {
        return payReq;
    }

    public void setPayReq(PayReq payReq) {
        this.payReq = payReq;
    }
}
