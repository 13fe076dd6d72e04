package com.selvoto.meezan.android.webservice;

/**
 * Every answer of the backend: status is "200" on success, message is shown to the user.
 */
public class BaseResponseModel {

    private String status;
    private String message;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
