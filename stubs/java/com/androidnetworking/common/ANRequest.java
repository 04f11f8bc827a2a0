// Stand-in for Fast Android Networking (not served): a request built by AndroidNetworking, run by
// the OkHttp client given to AndroidNetworking.initialize.
package com.androidnetworking.common;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.OkHttpResponseListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * One HTTP request: method, URL with query parameters, headers and, for POST, either a string body
 * or form fields. Each run makes a new OkHttp call.
 */
public class ANRequest {

    /** Type of a string body when the caller sets none. */
    private static final String DEFAULT_STRING_BODY_TYPE = "text/x-markdown; charset=utf-8";

    private final String method;
    private final String url;
    private final Map<String, String> queryParameters;
    private final Map<String, String> bodyParameters;
    private final Headers headers;
    private final String stringBody;
    private final String contentType;
    private final boolean noCache;
    private final String dirPath;
    private final String fileName;

    protected ANRequest(Builder<?> builder) {
        method = builder.method;
        url = builder.url;
        queryParameters = builder.queryParameters;
        bodyParameters = builder.bodyParameters;
        headers = builder.headers.build();
        stringBody = builder.stringBody;
        contentType = builder.contentType;
        noCache = builder.noCache;
        dirPath = builder.dirPath;
        fileName = builder.fileName;
    }

    /**
     * Runs the request in the background and hands the response to the listener whatever its HTTP
     * status; only a failed connection goes to onError.
     */
    public void getAsOkHttpResponse(final OkHttpResponseListener listener) {
        enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onError(new ANError(e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (Response r = response) {
                    listener.onResponse(r);
                }
            }
        }, listener::onError);
    }

    /**
     * Runs the request in the background and writes the reply body to dirPath/fileName (the folder
     * is created if needed). An HTTP status of 400 or more, or a failed write, goes to onError.
     */
    public void startDownload(final DownloadListener listener) {
        enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onError(new ANError(e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (Response r = response) {
                    if (r.code() >= 400) {
                        listener.onError(new ANError(r));
                        return;
                    }
                    File dir = new File(dirPath);
                    dir.mkdirs();
                    try (InputStream in = r.body().byteStream();
                         OutputStream out = new FileOutputStream(new File(dir, fileName))) {
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                        }
                    }
                    listener.onDownloadComplete();
                } catch (IOException e) {
                    listener.onError(new ANError(e));
                }
            }
        }, listener::onError);
    }

    /** A new OkHttp call for this request; a malformed URL throws IllegalArgumentException. */
    protected Call newCall() {
        HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
        for (Map.Entry<String, String> e : queryParameters.entrySet()) {
            urlBuilder.addQueryParameter(e.getKey(), e.getValue());
        }
        Request.Builder request = new Request.Builder().url(urlBuilder.build()).headers(headers);
        if (noCache) {
            request.cacheControl(new CacheControl.Builder().noStore().build());
        }
        if ("POST".equals(method)) {
            request.post(requestBody());
        }
        return AndroidNetworking.getClient().newCall(request.build());
    }

    private RequestBody requestBody() {
        if (stringBody != null) {
            MediaType type = MediaType.parse(contentType != null ? contentType : DEFAULT_STRING_BODY_TYPE);
            return RequestBody.create(type, stringBody.getBytes(StandardCharsets.UTF_8));
        }
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> e : bodyParameters.entrySet()) {
            form.add(e.getKey(), e.getValue());
        }
        return form.build();
    }

    private interface ErrorHandler {
        void onError(ANError error);
    }

    private void enqueue(Callback callback, ErrorHandler onBadRequest) {
        Call call;
        try {
            call = newCall();
        } catch (IllegalArgumentException e) {
            onBadRequest.onError(new ANError(e));
            return;
        }
        call.enqueue(callback);
    }

    /**
     * Collects the parts of a request; B is the concrete builder, so that chained calls keep its
     * type up to its build().
     */
    public abstract static class Builder<B extends Builder<B>> {

        private final String method;
        private final String url;
        private final Map<String, String> queryParameters = new LinkedHashMap<>();
        private final Map<String, String> bodyParameters = new LinkedHashMap<>();
        private final Headers.Builder headers = new Headers.Builder();
        private String stringBody;
        private String contentType;
        private boolean noCache;
        private String dirPath;
        private String fileName;

        protected Builder(String method, String url) {
            this.method = method;
            this.url = url;
        }

        @SuppressWarnings("unchecked")
        private B self() {
            return (B) this;
        }

        /** Kept for the callers' sake; has no effect (see Priority). */
        public B setPriority(Priority priority) {
            return self();
        }

        public B addQueryParameter(String key, String value) {
            queryParameters.put(key, value);
            return self();
        }

        /** Form fields of a POST (sent when no string body is set). */
        public B addBodyParameter(Map<String, String> parameters) {
            bodyParameters.putAll(parameters);
            return self();
        }

        public B addHeaders(String name, String value) {
            headers.add(name, value);
            return self();
        }

        public B addHeaders(Map<String, String> headerMap) {
            for (Map.Entry<String, String> e : headerMap.entrySet()) {
                headers.add(e.getKey(), e.getValue());
            }
            return self();
        }

        /** Body of a POST, sent as UTF-8 with the type set by setContentType (or text/x-markdown). */
        public B addStringBody(String body) {
            stringBody = body;
            return self();
        }

        /** Type of the string body. */
        public B setContentType(String type) {
            contentType = type;
            return self();
        }

        /** Asks caches not to store the reply (Cache-Control: no-store). */
        public B doNotCacheResponse() {
            noCache = true;
            return self();
        }

        /** Where startDownload writes the reply body. */
        protected B setDownloadTarget(String dirPath, String fileName) {
            this.dirPath = dirPath;
            this.fileName = fileName;
            return self();
        }
    }

    /** Builder of a plain request, as AndroidNetworking hands it out. */
    public static final class RequestBuilder extends Builder<RequestBuilder> {

        /** A GET or POST request to url. */
        public RequestBuilder(String method, String url) {
            super(method, url);
        }

        /** A GET of url whose reply body startDownload writes to dirPath/fileName. */
        public RequestBuilder(String url, String dirPath, String fileName) {
            super("GET", url);
            setDownloadTarget(dirPath, fileName);
        }

        public ANRequest build() {
            return new ANRequest(this);
        }
    }
}
