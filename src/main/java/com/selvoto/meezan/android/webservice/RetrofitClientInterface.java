/*
 * Declares the backend's REST calls for the Retrofit 1 RestAdapter that RetrofitManager builds, so
 * paths here are relative to the endpoint set there and each request carries its interceptor's
 * headers. Every method returns void and takes a Callback as its last argument, so a call returns
 * at once and the parsed response or failure arrives later through that callback. Request bodies
 * come from @Body parameters, and @Path values fill the {placeholders} in the URL.
 */
package com.selvoto.meezan.android.webservice;

import com.selvoto.meezan.android.models.Item;
import com.selvoto.meezan.android.models.Purchase;
import com.selvoto.meezan.android.webservice.requestmodel.ChangePasswordRequestModel;
import com.selvoto.meezan.android.webservice.requestmodel.DetailedReportRequestModel;
import com.selvoto.meezan.android.webservice.requestmodel.LoginRequestModel;
import com.selvoto.meezan.android.webservice.requestmodel.ReportRequestModel;
import com.selvoto.meezan.android.webservice.responsemodel.DetailedReportResponseModel;
import com.selvoto.meezan.android.webservice.responsemodel.ItemResponseModel;
import com.selvoto.meezan.android.webservice.responsemodel.ItemsResponseModel;
import com.selvoto.meezan.android.webservice.responsemodel.LoginResponseModel;
import com.selvoto.meezan.android.webservice.responsemodel.PurchaseResponseModel;
import com.selvoto.meezan.android.webservice.responsemodel.PurchasesResponseModel;
import com.selvoto.meezan.android.webservice.responsemodel.ReportResponseModel;

import java.util.List;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;

public interface RetrofitClientInterface {

    @POST("/api/login/")
    void login(@Body LoginRequestModel loginRequestModel, Callback<LoginResponseModel> cb);

    /**
     * A read that still uses POST, because the date range travels in the JSON body rather than in
     * the URL.
     */
    @POST("/api/reports/")
    void getDetailedReport(@Body DetailedReportRequestModel requestModel, Callback<DetailedReportResponseModel> cb);

    @GET("/api/items/")
    void getItems(Callback<ItemsResponseModel> cb);

    @POST("/api/items/")
    void createItem(@Body Item item, Callback<ItemResponseModel> cb);

    @PUT("/api/items/")
    void editItem(@Body Item item, Callback<ItemResponseModel> cb);

    /**
     * The id is written into the URL, e.g. 7 gives /api/item/7/, and the reply is only the base
     * status model with no data.
     */
    @DELETE("/api/item/{item_id}/")
    void deleteItems(@Path("item_id") int item_id, Callback<BaseResponseModel> cb);

    /**
     * The whole list goes as one JSON array body, and the reply returns a list of items.
     */
    @POST("/api/items/price/")
    void editItemsPrice(@Body List<Item> itemList, Callback<ItemsResponseModel> cb);

    @POST("/api/items/stock/")
    void editItemsStock(@Body List<Item> itemList, Callback<ItemsResponseModel> cb);

    @GET("/api/items/purchases/")
    void getPurchases(Callback<PurchasesResponseModel> cb);

    @POST("/api/items/purchases/")
    void createPurchase(@Body Purchase purchase, Callback<PurchaseResponseModel> cb);

    /**
     * The id chooses the URL, e.g. 12 gives /api/items/purchase/12/, while the purchase object is
     * the body.
     */
    @PUT("/api/items/purchase/{purchase_id}/")
    void updatePurchase(@Path("purchase_id") int purchase_id, @Body Purchase purchase, Callback<PurchaseResponseModel> cb);

    @POST("/api/reports/by_date/")
    void getReport(@Body ReportRequestModel requestModel, Callback<ReportResponseModel> cb);

    @POST("/api/items/update_plu_text/")
    void updatePluTxt(@Body int id, Callback<BaseResponseModel> cb);

    @POST("/api/user/change_password/")
    void changePassword(@Body ChangePasswordRequestModel requestModel, Callback<BaseResponseModel> cb);


}
