/*
 * Backend answer whose data is a single Item, with status and message inherited.
 */
package com.selvoto.meezan.android.webservice.responsemodel;

import com.selvoto.meezan.android.models.Item;
import com.selvoto.meezan.android.webservice.BaseResponseModel;

public class ItemResponseModel extends BaseResponseModel {

    private Item data;

    public Item getData() {
        return data;
    }
}
