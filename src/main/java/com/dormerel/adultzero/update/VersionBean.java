package com.dormerel.adultzero.update;

/**
 * Plain reply holder for the update check: status code, message, description, download url and
 * the version number.
 */
public class VersionBean {
    private int code;
    private String msg;
    private String description;
    private String download_url;
    private int number;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDownload_url() {
        return download_url;
    }

    public void setDownload_url(String download_url) {
        this.download_url = download_url;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }
}
