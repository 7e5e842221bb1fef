package com.dormerel.adultzero.update;

import com.dormerel.adultzero.bean.JsonResultBean;

/**
 * Plain reply holder for the update check: status code, message, description, download url and
 * the version number.
 */
public class VersionBean extends JsonResultBean {
    private String description;
    private String download_url;
    private int number;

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
