// Stand-in for HttpClient of Android's org.apache.http.legacy library, which the SDK 35
// android-all jar lacks: Volley.newRequestQueue names it in its branch for SDK < 9, and the JVM's
// verifier loads it to check that branch. Nothing calls it.
package org.apache.http.client;

/** The type Volley's HttpClientStack takes; no member is used. */
public interface HttpClient {
}
