package com.selvoto.meezan.android.webservice.responsemodel;

import com.selvoto.meezan.android.models.Sales;
import com.selvoto.meezan.android.webservice.BaseResponseModel;

import java.util.List;

/**
 * One Sales a day, the requested day first; time is the backend's clock, "HH:mm dd/MM/yyyy".
 */
public class ReportResponseModel extends BaseResponseModel {

    private List<Sales> data;
    private String time;

    public List<Sales> getData() {
        return data;
    }

    public String getTime() {
        return time;
    }
}
