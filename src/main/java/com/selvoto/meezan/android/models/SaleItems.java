/*
 * Adds a sold quantity and a line total to the inherited item fields, each a nullable Float that
 * is read and written through plain accessors.
 */
package com.selvoto.meezan.android.models;

public class SaleItems extends Item {

    private Float sold_quantity;
    private Float total;

    public Float getSaleQuantity() {
        return sold_quantity;
    }

    public void setSaleQuantity(Float sold_quantity) {
        this.sold_quantity = sold_quantity;
    }

    public Float getTotalAmount() {
        return total;
    }

    public void setTotalAmount(Float total) {
        this.total = total;
    }
}
