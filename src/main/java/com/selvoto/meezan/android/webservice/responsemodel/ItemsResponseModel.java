/*
 * Backend answer whose data is the shop's item list; the inherited status tells whether it is
 * usable.
 */
package com.selvoto.meezan.android.webservice.responsemodel;

import com.selvoto.meezan.android.models.Item;
import com.selvoto.meezan.android.webservice.BaseResponseModel;

import java.util.List;

public class ItemsResponseModel extends BaseResponseModel {

    private List<Item> data;

    public List<Item> getData() {
        return data;
    }
}
