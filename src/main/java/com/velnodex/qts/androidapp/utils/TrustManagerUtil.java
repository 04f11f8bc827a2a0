package com.velnodex.qts.androidapp.utils;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Gives the platform's default X509 trust manager, i.e. the system's trusted certificates.
 */
public final class TrustManagerUtil {

    private TrustManagerUtil() {
    }

    /**
     * Returns the X509TrustManager of a TrustManagerFactory of the default algorithm initialised
     * with the default (null) KeyStore.
     *
     * @throws IllegalStateException if the factory has no X509TrustManager
     */
    public static X509TrustManager getX509TrustManager() throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        for (TrustManager trustManager : factory.getTrustManagers()) {
            if (trustManager instanceof X509TrustManager) {
                return (X509TrustManager) trustManager;
            }
        }
        throw new IllegalStateException("No default X509TrustManager: " + Arrays.toString(factory.getTrustManagers()));
    }
}
