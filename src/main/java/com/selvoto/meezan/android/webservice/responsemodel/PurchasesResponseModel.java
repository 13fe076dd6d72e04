/*
 * Backend answer whose data is the list of purchases; status and message come from
 * BaseResponseModel.
 */
package com.selvoto.meezan.android.webservice.responsemodel;

import com.selvoto.meezan.android.models.Purchase;
import com.selvoto.meezan.android.webservice.BaseResponseModel;

import java.util.List;

public class PurchasesResponseModel extends BaseResponseModel {

    private List<Purchase> data;

    public List<Purchase> getData() {
        return data;
    }
}
