package com.dormerel.adultzero.bean;

/**
 * Plain reply holder for a login: status code, message, user name, points and phone.
 */
public class UserBean extends JsonResultBean {
    private String username;
    private int points;
    private String phone;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public int getPoints() {
        return points;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
