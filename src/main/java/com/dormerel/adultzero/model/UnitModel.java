/*
 * Mutable record of one collected unit, filled through setters. The test code fills the term
 * index, unit index and name before passing the record to the database helper's insert.
 */
package com.dormerel.adultzero.model;

/**
 * One collected unit: its database key, term index, unit index and unit name.
 */
public class UnitModel {
    /**
     * Written by setKey only; nothing here reads it back.
     */
    private int key;
    private int termIndex;
    private int unitIndex;
    private String unitName;

    public void setKey(int key) {
        this.key = key;
    }

    public int getTermIndex() {
        return termIndex;
    }

    public void setTermIndex(int termIndex) {
        this.termIndex = termIndex;
    }

    public int getUnitIndex() {
        return unitIndex;
    }

    public void setUnitIndex(int unitIndex) {
        this.unitIndex = unitIndex;
    }

    public String getUnitName() {
        return unitName;
    }

    public void setUnitName(String unitName) {
        this.unitName = unitName;
    }
}
