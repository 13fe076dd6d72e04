/*
 * Receives the detailed report reply, which is the status inherited from BaseResponseModel plus
 * one data object. That object, ReportModel, carries the report date, currency, a Sales summary
 * and the per-item sales list. It has no setters, so it is filled only by the response converter.
 */
package com.selvoto.meezan.android.webservice.responsemodel;

import com.selvoto.meezan.android.models.SaleItems;
import com.selvoto.meezan.android.models.Sales;
import com.selvoto.meezan.android.webservice.BaseResponseModel;

import java.util.List;

public class DetailedReportResponseModel extends BaseResponseModel {
    private ReportModel data;

    public ReportModel getData() {
        return data;
    }

    public void setData(ReportModel data) {
        this.data = data;
    }

    public class ReportModel {
        private String date, currency;
        private Sales sales;
        /**
         * The JSON key sales_items fills this field, and getSaleItems returns it under the other
         * name.
         */
        private List<SaleItems> sales_items;

        public String getDate() {
            return date;
        }

        public String getCurrency() {
            return currency;
        }

        public Sales getSales() {
            return sales;
        }

        public List<SaleItems> getSaleItems() {
            return sales_items;
        }
    }

}
