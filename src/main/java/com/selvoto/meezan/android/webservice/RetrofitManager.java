/*
 * Builds the one Retrofit client that the app shares and keeps it in static fields. Each
 * getInstance call reads the stored token and the app's version name, and it rebuilds the client
 * only when none exists or the token has changed. The request interceptor reads the static token
 * and versionName each time a request is sent, so every request gets the latest values.
 */
package com.selvoto.meezan.android.webservice;

import android.content.Context;
import android.content.pm.PackageManager;

import com.selvoto.meezan.android.Constants;
import com.selvoto.meezan.android.utilities.SharedPreferenceManager;
import com.squareup.okhttp.OkHttpClient;

import java.util.concurrent.TimeUnit;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.OkClient;

public class RetrofitManager {
	/**
	 * Cached between calls and shared by every caller of getInstance.
	 */
	private static RetrofitClientInterface retrofitClientInterface = null;
	/**
	 * Empty means no Authorization header, and a later non-empty stored token differs from it and
	 * forces a rebuild.
	 */
	private static String token = "";
	private static String versionName;

	public static RetrofitClientInterface getInstance(Context context) {
		Boolean changeTokenFlag = false;
		if (!SharedPreferenceManager.getInstance(context).getPerishableToken()
				.equals(token)) {
			token = SharedPreferenceManager.getInstance(context)
					.getPerishableToken();
			changeTokenFlag = true;
		}

		try {
			// Refreshed on every call and read by the interceptor when each request is sent, so an
			// existing client also sends the new value.
			versionName = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e1) {
			versionName = "Version Unavailable";
		}

		// Rebuild the client when none exists yet or the token has changed
		if (retrofitClientInterface == null || changeTokenFlag) {

			RequestInterceptor requestInterceptor = new RequestInterceptor() {

				@Override
				public void intercept(RequestFacade request) {
					request.addHeader("User-Agent", "Meezan-Android-App");
					request.addHeader("User-Interface", "android");
					request.addHeader("App-Version", versionName);
					request.addHeader("Content-Type", "Application/json");
					// For example, a token abc produces the header Authorization: Token abc.
					if (!token.equals("")) {
						request.addHeader("Authorization", "Token " + token);
					}
				}
			};

			OkHttpClient okHttpClient = new OkHttpClient();
			// A stalled request fails after these, so its callback always runs (in OkHttp, zero
			// would mean no timeout).
			okHttpClient.setReadTimeout(30, TimeUnit.SECONDS);
			okHttpClient.setConnectTimeout(30, TimeUnit.SECONDS);

			RestAdapter.Builder builder = new RestAdapter.Builder()
					// The backend.url setting replaces the backend's address, e.g. for a local stand-in.
					.setEndpoint(System.getProperty("backend.url", Constants.BACKEND_URL))
					.setClient(new OkClient(okHttpClient))
					.setRequestInterceptor(requestInterceptor)
					.setLogLevel(RestAdapter.LogLevel.BASIC);

			RestAdapter adapter = builder.build();
			retrofitClientInterface = adapter
					.create(RetrofitClientInterface.class);

		}

		return retrofitClientInterface;

	}

	/**
	 * Compares the status field of the parsed body with Constants.HTTP_STATUS_SUCCESS, not the
	 * HTTP code that Retrofit received.
	 */
	public static boolean isApiSuccessfull(BaseResponseModel responseModel) {
		if (responseModel.getStatus().equals(Constants.HTTP_STATUS_SUCCESS)) {
			return true;

		} else {
			return false;
		}
	}
}
