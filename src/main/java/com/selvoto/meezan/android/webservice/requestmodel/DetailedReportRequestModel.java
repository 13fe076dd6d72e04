/*
 * Holds the date range for the detailed report; the field names date and to_date become the JSON
 * keys.
 */
package com.selvoto.meezan.android.webservice.requestmodel;

public class DetailedReportRequestModel {

	String date;
	String to_date;

	public void setDate(String date) {
		this.date = date;
	}

	public void setToDate(String to_date) {
		this.to_date = to_date;
	}
}
