/*
 * Carries the one Purchase that the create and update purchase calls return, next to the inherited
 * status.
 */
package com.selvoto.meezan.android.webservice.responsemodel;

import com.selvoto.meezan.android.models.Purchase;
import com.selvoto.meezan.android.webservice.BaseResponseModel;

public class PurchaseResponseModel extends BaseResponseModel {

    private Purchase data;

    public Purchase getData() {
        return data;
    }

    public void setData(Purchase data) {
        this.data = data;
    }

}
