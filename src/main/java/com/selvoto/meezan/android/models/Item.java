/*
 * Holds one shop item as it is sent to and received from the backend, with plain accessors and no
 * checks. The prices, stock, tax and cost are boxed Floats, so an absent value stays null rather
 * than 0. id and plu are ints and default to 0.
 */
package com.selvoto.meezan.android.models;

/**
 * An item of the shop. The field names are the backend's JSON keys.
 */
public class Item {

    private int id;
    private int plu;
    private String name;
    private String unit;
    private String ean;
    private Float price;
    private Float mrp;
    private Float stock;
    private Float tax;
    private Float cost;

    /**
     * Leaves every field at its default: 0 for id and plu, null for the rest.
     */
    public Item() {
    }

    /**
     * Sets only four fields; mrp, stock, tax and cost stay null, and id and plu stay 0.
     */
    public Item(String name, Float price, String unit, String ean) {
        this.name = name;
        this.price = price;
        this.unit = unit;
        this.ean = ean;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getPlu() {
        return plu;
    }

    public void setPlu(int plu) {
        this.plu = plu;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getEan() {
        return ean;
    }

    public void setEan(String ean) {
        this.ean = ean;
    }

    public Float getPrice() {
        return price;
    }

    public void setPrice(Float price) {
        this.price = price;
    }

    public Float getMrp() {
        return mrp;
    }

    public void setMrp(Float mrp) {
        this.mrp = mrp;
    }

    public Float getStock() {
        return stock;
    }

    public void setStock(Float stock) {
        this.stock = stock;
    }

    public Float getTax() {
        return tax;
    }

    public void setTax(Float tax) {
        this.tax = tax;
    }

    public Float getCost() {
        return cost;
    }

    public void setCost(Float cost) {
        this.cost = cost;
    }
}
