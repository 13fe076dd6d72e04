/*
 * A vendor purchase as exchanged with the backend, holding its rows as a list of PurchaseItem. The
 * dates, invoice number and creation time are kept as strings and never parsed here.
 */
package com.selvoto.meezan.android.models;

import java.util.List;

/**
 * A purchase from a vendor. The field names are the backend's JSON keys; id, created and
 * total_amount are given by the backend.
 */
public class Purchase {

    /**
     * id, created and total_amount have no setters, so only a purchase read from an answer fills
     * them. One built in the app keeps 0 and null.
     */
    private int id;
    private String vendor;
    /**
     * date and bill_date are separate values; nothing here relates one to the other.
     */
    private String date;
    private String bill_date;
    private String invoice_no;
    private String created;
    private Float total_amount;
    private List<PurchaseItem> items;

    public int getId() {
        return id;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getBillDate() {
        return bill_date;
    }

    public void setBillDate(String bill_date) {
        this.bill_date = bill_date;
    }

    public String getInvoiceNo() {
        return invoice_no;
    }

    public void setInvoiceNo(String invoice_no) {
        this.invoice_no = invoice_no;
    }

    public String getCreated() {
        return created;
    }

    public Float getTotalAmount() {
        return total_amount;
    }

    public List<PurchaseItem> getItems() {
        return items;
    }

    /**
     * The list is stored as given, so later changes to it show in this purchase.
     */
    public void setItems(List<PurchaseItem> items) {
        this.items = items;
    }
}
