// Stand-in for Anko (not served): the logging interface the app's Kotlin views implement; they
// call none of its members, so it has none.
package org.jetbrains.anko;

/**
 * Marker of classes that log; the app only implements it.
 */
public interface AnkoLogger {
}
