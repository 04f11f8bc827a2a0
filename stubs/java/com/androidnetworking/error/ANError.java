// Stand-in for Fast Android Networking (not served): the error a failed request reports.
package com.androidnetworking.error;

import okhttp3.Response;

/**
 * A failed request: either the connection failed (the cause is kept) or the server answered with
 * an HTTP status of 400 or more (the message names the status).
 */
public class ANError extends Exception {

    public ANError(Throwable cause) {
        super(cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
    }

    public ANError(Response response) {
        super("HTTP " + response.code() + " " + response.message() + " from " + response.request().url());
    }
}
