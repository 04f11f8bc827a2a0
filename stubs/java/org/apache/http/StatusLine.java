// Stand-in for StatusLine of Android's org.apache.http.legacy library, which the SDK 35 android-all jar
// lacks: Volley's BaseHttpStack (the base of HurlStack, which sends the sign-up request) names it
// in its deprecated performRequest, and the JVM's verifier loads it. Nothing calls it.
package org.apache.http;

/** A type Volley's BaseHttpStack names; no member is used. */
public interface StatusLine {
}
