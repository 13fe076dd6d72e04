/*
 * Carries a sales summary: a count, a total amount, an amount, a discount and a date string. Only
 * the date has a setter, so the date is the only value this class lets callers change.
 */
package com.selvoto.meezan.android.models;

public class Sales {

    private int count;
    private Float total_amount;
    private Float amount;
    private Float discount;
    private String date;

    public int getCount() {
        return count;
    }

    public Float getTotalAmount() {
        return total_amount;
    }

    public Float getAmount() {
        return amount;
    }

    public Float getDiscount() {
        return discount;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
