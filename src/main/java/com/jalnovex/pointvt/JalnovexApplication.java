package com.jalnovex.pointvt;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Jalnovex Application
 */
public class JalnovexApplication extends Application {

    private static Context sContext;

    private static volatile Activity mainActivity;
    public static Activity getMainActivity() {
        return mainActivity;
    }
    public static void setMainActivity(Activity activity) {
        mainActivity = activity;
    }

    private static volatile JalnovexApplication instance = null;
    public static JalnovexApplication getJalnovexApplicationContext() {
        if (instance == null) throw new IllegalStateException("this application does not inherit com.jalnovex.poing.JalnovexApplication");
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        sContext = getApplicationContext();
        instance = this;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    public static void handleSSLHandshake() {
        try {
            TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }

                @Override
                public void checkClientTrusted(X509Certificate[] certs, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] certs, String authType) {
                }
            }};

            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, trustAllCerts, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

            // Create all-trusting host name verifier
            HostnameVerifier allHostsValid = new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            };
            // Install the all-trusting host verifier
            HttpsURLConnection.setDefaultHostnameVerifier(allHostsValid);
        } catch (Exception ignored) {
        }
    }
}
