package com.dratetro.acs.ipc.transport.websocket;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Creates the TLS context of the websocket connection to the Secure Gateway.
 */
final class SslUtils {

    private SslUtils() {
    }

    /**
     * @param trustSelfSigned true to accept any server certificate, self-signed ones included;
     *                        false to check it against the default trust store
     */
    static SSLContext getSSLContext(boolean trustSelfSigned) throws NoSuchAlgorithmException, KeyManagementException {
        if (!trustSelfSigned) {
            return SSLContext.getDefault();
        }
        TrustManager trustAll = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] {trustAll}, null);
        return context;
    }
}
