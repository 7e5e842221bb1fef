package com.dormerel.adultzero.bean;

/**
 * Plain reply holder for a points request: status code, message and the point balance.
 */
public class ChangePointBean {
    private int code;
    private String msg;
    private int countPoints;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public int getCountPoints() {
        return countPoints;
    }

    public void setCountPoints(int countPoints) {
        this.countPoints = countPoints;
    }
}
