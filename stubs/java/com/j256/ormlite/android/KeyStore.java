// Stand-in for the key store of OrmLite's SQLCipher flavour (in no served artifact): a plain
// in-memory store of named keys (its callers give it no Context, so nothing is persisted, and the
// app stores no key, so every get answers KEY_NOT_FOUND).
package com.j256.ormlite.android;

import java.util.HashMap;
import java.util.Map;

/**
 * Named keys kept in memory for the life of the process. get reports through getLastError
 * whether the key was there.
 */
public final class KeyStore {

    /** getLastError after a get that found its key. */
    public static final int NO_ERROR = 1;
    /** getLastError after a get whose key is not stored. */
    public static final int KEY_NOT_FOUND = 7;

    private static KeyStore instance;

    private final Map<String, byte[]> keys = new HashMap<>();
    private int lastError = NO_ERROR;

    private KeyStore() {
    }

    public static synchronized KeyStore getInstance() {
        if (instance == null) {
            instance = new KeyStore();
        }
        return instance;
    }

    /** The key stored under name, or null; sets getLastError to NO_ERROR or KEY_NOT_FOUND. */
    public synchronized byte[] get(String name) {
        byte[] key = keys.get(name);
        lastError = key != null ? NO_ERROR : KEY_NOT_FOUND;
        return key;
    }

    /** The outcome of the last get: NO_ERROR or KEY_NOT_FOUND. */
    public synchronized int getLastError() {
        return lastError;
    }
}
