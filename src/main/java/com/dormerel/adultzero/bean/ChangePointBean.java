package com.dormerel.adultzero.bean;

/**
 * Plain reply holder for a points request: status code, message and the point balance.
 */
public class ChangePointBean extends JsonResultBean {
    private int countPoints;

    public int getCountPoints() {
        return countPoints;
    }

    public void setCountPoints(int countPoints) {
        this.countPoints = countPoints;
    }
}
