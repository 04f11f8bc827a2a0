// Stand-in for Fast Android Networking (not served): logging of requests and replies.
package com.androidnetworking.interceptors;

import android.util.Log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okio.Buffer;

/**
 * OkHttp interceptor that writes each request and reply to android.util.Log. At BODY the first
 * MAX_LOGGED_BODY bytes of the request and reply bodies are written too.
 */
public class HttpLoggingInterceptor implements Interceptor {

    private static final String TAG = "AndroidNetworking";
    private static final long MAX_LOGGED_BODY = 8192;

    public enum Level {
        NONE,
        BODY
    }

    private final Level level;

    public HttpLoggingInterceptor(Level level) {
        this.level = level;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (level == Level.NONE) {
            return chain.proceed(request);
        }
        String requestBody = "";
        if (request.body() != null) {
            Buffer buffer = new Buffer();
            request.body().writeTo(buffer);
            requestBody = buffer.readUtf8(Math.min(buffer.size(), MAX_LOGGED_BODY));
        }
        Log.d(TAG, "--> " + request.method() + " " + request.url() + " " + requestBody);
        Response response = chain.proceed(request);
        Log.d(TAG, "<-- " + response.code() + " " + request.url() + " "
                + response.peekBody(MAX_LOGGED_BODY).string());
        return response;
    }
}
