// Stand-in for Fast Android Networking (not served): listener of getAsOkHttpResponse.
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

import okhttp3.Response;

/**
 * Gets the OkHttp response whatever its HTTP status, or the error when no response came.
 * Called on an OkHttp thread; the response is closed once onResponse returns.
 */
public interface OkHttpResponseListener {

    void onResponse(Response response);

    void onError(ANError anError);
}
