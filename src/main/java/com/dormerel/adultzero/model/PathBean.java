/*
 * Serializable bean that holds a path and a size, both kept as strings and read or written through
 * plain getters and setters.
 */
package com.dormerel.adultzero.model;

import java.io.Serializable;

public class PathBean implements Serializable {
    private String pathStr;
    private String size;

    public String getPathStr() {
        return pathStr;
    }

    public void setPathStr(String pathStr) {
        this.pathStr = pathStr;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }
}
