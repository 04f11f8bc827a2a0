// Stand-in for Fast Android Networking (not served): entry point; the HTTP is done by the served
// OkHttp client handed to initialize.
package com.androidnetworking;

import android.content.Context;

import com.androidnetworking.common.ANRequest;
import com.androidnetworking.interceptors.HttpLoggingInterceptor;

import okhttp3.OkHttpClient;

/**
 * Holds the OkHttp client every request runs on and hands out request builders.
 */
public final class AndroidNetworking {

    private static OkHttpClient client;

    private AndroidNetworking() {
    }

    /** Makes every later request run on okHttpClient (its cookie jar and interceptors included). */
    public static synchronized void initialize(Context context, OkHttpClient okHttpClient) {
        client = okHttpClient;
    }

    /** Logs every later request and reply through android.util.Log at the given level. */
    public static synchronized void enableLogging(HttpLoggingInterceptor.Level level) {
        if (level != HttpLoggingInterceptor.Level.NONE) {
            client = getClient().newBuilder().addInterceptor(new HttpLoggingInterceptor(level)).build();
        }
    }

    /** The client given to initialize, or a default one if initialize has not run. */
    public static synchronized OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }

    public static ANRequest.RequestBuilder get(String url) {
        return new ANRequest.RequestBuilder("GET", url);
    }

    /** A GET of url whose reply body is written to dirPath/fileName by startDownload. */
    public static ANRequest.RequestBuilder download(String url, String dirPath, String fileName) {
        return new ANRequest.RequestBuilder(url, dirPath, fileName);
    }
}
