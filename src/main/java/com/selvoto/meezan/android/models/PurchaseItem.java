/*
 * One row of a purchase: the purchased item's id and name, with quantity and rate, through plain
 * accessors.
 */
package com.selvoto.meezan.android.models;

/**
 * A row of a purchase: item is the purchased item's id.
 */
public class PurchaseItem {

    private int id;
    /**
     * Matches Item.getId of the purchased item; item_name is carried beside it.
     */
    private int item;
    private String item_name;
    /**
     * Boxed, so a missing quantity or rate stays null instead of 0.
     */
    private Float quantity;
    private Float rate;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getItem() {
        return item;
    }

    public void setItem(int item) {
        this.item = item;
    }

    public String getItemName() {
        return item_name;
    }

    public void setItemName(String item_name) {
        this.item_name = item_name;
    }

    public Float getQuantity() {
        return quantity;
    }

    public void setQuantity(Float quantity) {
        this.quantity = quantity;
    }

    public Float getRate() {
        return rate;
    }

    public void setRate(Float rate) {
        this.rate = rate;
    }
}
