/*
 * Sends a form-encoded POST with the given parameters and hands the response to the caller's
 * OkHttp callback asynchronously. A new OkHttpClient is built on every call. Below Android 5.0,
 * the client also gets an SslSocketFactory built around the platform's default X509 trust manager.
 */
package com.zenvetia.patient.utils;

import android.os.Build;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.zenvetia.patient.app.SslSocketFactory;

import java.security.KeyStore;
import java.util.Map;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class HttpUtil {
    public static void sendRequest(String url, Map<String, String> params, Callback callback) {
        OkHttpClient client = new OkHttpClient();
        com.squareup.okhttp.FormEncodingBuilder paramBuilder = new com.squareup.okhttp.FormEncodingBuilder();
        // params must be non-null; an empty map still sends a POST, with an empty form body.
        for (final Map.Entry<String, String> param : params.entrySet()) {
            paramBuilder.add(param.getKey(), param.getValue());
        }
        Request request = new Request.Builder()
                .url(url)
                .post(paramBuilder.build())
                .build();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            try {
                // verify server certificates with the system trust store
                TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagerFactory.init((KeyStore) null);
                // Takes the first trust manager the factory returns and casts it, and the cast
                // fails if that manager is not an X509TrustManager.
                X509TrustManager xtm = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
                client.setSslSocketFactory(new SslSocketFactory(xtm));
            } catch (Exception e) {
                // Any setup failure is rethrown unchecked, so the request is never enqueued and
                // the callback is never called.
                throw new RuntimeException(e);
            }
        }
        // enqueue returns immediately, and OkHttp calls the callback later on its own worker
        // thread, not on the UI thread.
        client.newCall(request).enqueue(callback);
    }
}
