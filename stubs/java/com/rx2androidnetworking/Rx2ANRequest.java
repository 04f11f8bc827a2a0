// Stand-in for Fast Android Networking's RxJava 2 part (not served): a request whose reply comes
// as an Observable.
package com.rx2androidnetworking;

import com.androidnetworking.common.ANRequest;
import com.androidnetworking.error.ANError;

import java.io.IOException;

import io.reactivex.Observable;
import okhttp3.Call;
import okhttp3.Response;

/**
 * A request run each time its observable is subscribed to, on the subscribing thread.
 */
public class Rx2ANRequest extends ANRequest {

    private Rx2ANRequest(RequestBuilder builder) {
        super(builder);
    }

    /**
     * Emits the reply body as a string and completes. An HTTP status of 400 or more, a failed
     * connection or a malformed URL gives an ANError. Disposing cancels the call.
     */
    public Observable<String> getStringObservable() {
        return Observable.create(emitter -> {
            try {
                Call call = newCall();
                emitter.setCancellable(call::cancel);
                try (Response response = call.execute()) {
                    if (response.code() >= 400) {
                        emitter.tryOnError(new ANError(response));
                        return;
                    }
                    String body = response.body().string();
                    emitter.onNext(body);
                    emitter.onComplete();
                }
            } catch (IOException | IllegalArgumentException e) {
                emitter.tryOnError(new ANError(e));
            }
        });
    }

    /** Builder of a request, as Rx2AndroidNetworking hands it out. */
    public static final class RequestBuilder extends ANRequest.Builder<RequestBuilder> {

        public RequestBuilder(String method, String url) {
            super(method, url);
        }

        public Rx2ANRequest build() {
            return new Rx2ANRequest(this);
        }
    }
}
