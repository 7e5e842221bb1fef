package com.dormerel.adultzero.bean;

/**
 * One sale option: its price and its price rate (sale).
 */
public class SaleBean {
    private int price;
    private double sale;

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public double getSale() {
        return sale;
    }

    public void setSale(double sale) {
        this.sale = sale;
    }
}
