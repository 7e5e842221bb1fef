/*
 * Holds the status code and message that every reply bean extending it shares; both stay 0 and
 * null until set.
 */
package com.dormerel.adultzero.bean;

/**
 * Plain reply holder: status code and message.
 */
public class JsonResultBean {
    private int code;
    private String msg;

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
}
