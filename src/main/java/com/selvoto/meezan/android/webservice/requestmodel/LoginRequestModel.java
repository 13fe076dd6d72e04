package com.selvoto.meezan.android.webservice.requestmodel;

public class LoginRequestModel {

	/**
	 * The field names are the JSON keys sent.
	 */
	String username;
	String password;

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
