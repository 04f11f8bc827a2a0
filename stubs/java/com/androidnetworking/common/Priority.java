// Stand-in for Fast Android Networking (not served): request priority.
package com.androidnetworking.common;

/**
 * Priority of a request. Accepted and kept for the callers' sake; OkHttp runs requests in the
 * order they come, so it has no effect.
 */
public enum Priority {
    MEDIUM,
    HIGH
}
