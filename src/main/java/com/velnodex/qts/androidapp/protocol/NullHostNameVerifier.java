package com.velnodex.qts.androidapp.protocol;

import android.util.Log;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Hostname verifier that delegates to the platform default and logs approved hosts.
 */

public class NullHostNameVerifier implements HostnameVerifier
{

    @Override
    public boolean verify(String hostname, SSLSession session)
    {
        // The result is exactly the default verifier's; a rejection returns false with no log
        // entry.
        boolean approved = HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        if (approved)
            Log.i("RestUtilImpl", "Approving certificate for " + hostname);
        return approved;
    }
}
