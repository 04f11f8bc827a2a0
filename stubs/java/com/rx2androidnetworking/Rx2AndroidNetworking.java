// Stand-in for Fast Android Networking's RxJava 2 part (not served): hands out builders of
// requests whose replies come as Observables.
package com.rx2androidnetworking;

/**
 * Entry point for RxJava 2 requests; they run on the client given to AndroidNetworking.initialize.
 */
public final class Rx2AndroidNetworking {

    private Rx2AndroidNetworking() {
    }

    public static Rx2ANRequest.RequestBuilder get(String url) {
        return new Rx2ANRequest.RequestBuilder("GET", url);
    }

    public static Rx2ANRequest.RequestBuilder post(String url) {
        return new Rx2ANRequest.RequestBuilder("POST", url);
    }
}
