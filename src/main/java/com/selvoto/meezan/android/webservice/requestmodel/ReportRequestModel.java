package com.selvoto.meezan.android.webservice.requestmodel;

public class ReportRequestModel {

	/**
	 * The field names are the JSON keys sent: the first and the last day of the report.
	 */
	String from_date;
	String to_date;

	public void setFromDate(String from_date) {
		this.from_date = from_date;
	}

	public void setToDate(String to_date) {
		this.to_date = to_date;
	}
}
