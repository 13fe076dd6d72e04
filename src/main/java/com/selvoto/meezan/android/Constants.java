/*
 * Shared string constants for the app: backend and site addresses, key names for stored user data,
 * dialog titles and messages, and text templates whose colon-prefixed placeholders match the token
 * constants declared further down.
 */
package com.selvoto.meezan.android;

public class Constants {
    public static final String BACKEND_URL = "https://www.retail-app.example/backend";
    public static final String SITE_URL = "https://www.retail-app.example";

    public static final String GOOGLE_ANALYTICS_TRAKING_ID = "YOUR_GA_TRACKING_ID";

    /**
     * The success status is a String, not an int, so any comparison against it has to use string
     * equality with text such as "200".
     */
    public static final String HTTP_STATUS_SUCCESS = "200";

    public static final String HTTP_ERROR_INVALID_ACCESS_TOKEN = "Invalid Access token.";

    public static final String SHOP_NAME = "shop_name";

    public static final String USER_FIRST_NAME = "user_first_name";
    public static final String USER_LAST_NAME = "user_last_name";
    public static final String USER_CURRENCY = "currency";
    public static final String USER_TYPE = "user_type";
    /**
     * These three are plan values, as opposed to USER_TYPE above them, which is a key name.
     */
    public static final String USER_TYPE_PREMIUM = "premium";
    public static final String USER_TYPE_STANDARD = "standard";
    public static final String USER_TYPE_BASIC = "basic";
    public static final String USER_MOBILE = "user_mobile";

    public static final String PERISHABLE_TOKEN = "perishable_token";

    public static final String HTTP_ERROR_TITLE = "ERROR";
    public static final String HTTP_SUCCESS_TITLE = "SUCCESS";
    public static final String HTTP_ERROR_MESSAGE = "Connection error occured.";

    public static final String ACTIVITY_MAIN = "MainActivity";
    public static final String ACTIVITY_LOGIN = "LoginActivity";

    /**
     * Each token begins with a colon and is spelled exactly as it appears inside the templates
     * below. The currency token is ":currency", which differs from USER_CURRENCY ("currency") only
     * by that colon.
     */
    public static final String ITEM_NAME = ":item_name";
    public static final String SALES_ITEM_QUANTITY = ":quantity";
    public static final String SALES_ITEM_UNIT = ":unit";
    public static final String SALES_ITEM_RATE = ":rate";
    public static final String SALES_ITEM_CURRENCY = ":currency";
    public static final String PURCHASE_DATE = ":date";
    public static final String PURCHASE_TIME = ":time";

    public static final String CONFIRM_TITLE = "CONFIRM";
    public static final String CONFIRM_STOCK_UPDATE_MESSAGE = "Are you sure, you want to update stock ?";
    /**
     * Contains ITEM_NAME's token, so substituting ":item_name" with "Rice" yields "Delete Rice ?".
     */
    public static final String CONFIRM_DELETE_MESSAGE = "Delete :item_name ?";

    public static final String ITEM_NOT_FOUND_MESSAGE = "Item not found. Try again.";
    public static final String PURCHASE_DETAILS_MESSAGE = "purchased on :date at :time.";
    /**
     * ":unit" occurs twice, so every occurrence must be substituted. For example, quantity 2, unit
     * Kg, currency USD and rate 50 give "2 Kg sold, with USD 50 per Kg".
     */
    public static final String SALES_ITEM_DETAILS_MESSAGE = ":quantity :unit sold, with :currency :rate per :unit";
    public static final String ITEM_UNIT_KG = "Kg";
    public static final String ITEM_UNIT_PCS = "Pcs";

    public static final String REPORT = "Report";
    public static final String PURCHASE = "Purchase";
    public static final String STOCK = "Stock";
    public static final String ITEM = "Item";
    public static final String PRICE = "Price";
    public static final String TODAY = "Today";
    public static final String UPDATE = "Update";
}
