/*
 * Carries the current password, the new one and its confirmation for a change-password request. It
 * has only setters because it is only sent.
 */
package com.selvoto.meezan.android.webservice.requestmodel;

public class ChangePasswordRequestModel {

	/**
	 * The field names are the JSON keys sent.
	 */
	String current_password;
	String new_password;
	String confirm_password;

	public void setCurrent_password(String current_password) {
		this.current_password = current_password;
	}

	public void setNew_password(String new_password) {
		this.new_password = new_password;
	}

	public void setConfirm_password(String confirm_password) {
		this.confirm_password = confirm_password;
	}
}
