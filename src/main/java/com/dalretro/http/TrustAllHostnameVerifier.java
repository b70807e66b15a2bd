/*
 * Accepts a host only when the platform's default HttpsURLConnection verifier does, so connections
 * get the standard hostname check.
 */
package com.dalretro.http;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class TrustAllHostnameVerifier implements HostnameVerifier {

    // Delegates to the platform's default hostname check.
    @Override
    public boolean verify(String urlHostName, SSLSession session) {
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(urlHostName, session);
    }
}
