/*
 * Holds process-wide static references: the application context and this instance, both captured
 * in onCreate, plus whichever activity was last passed to setMainActivity. handleSSLHandshake
 * replaces the default HttpsURLConnection socket factory and host name verifier with wrappers that
 * forward every check to the platform's default trust manager and verifier.
 */
package com.jalnovex.pointvt;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Jalnovex Application
 */
public class JalnovexApplication extends Application {

    /**
     * Assigned in onCreate, so it stays null until the application has been created.
     */
    private static Context sContext;

    /**
     * Volatile so that a reference set on one thread is seen by readers on other threads;
     * MainActivity sets it in its own onCreate.
     */
    private static volatile Activity mainActivity;
    public static Activity getMainActivity() {
        return mainActivity;
    }
    public static void setMainActivity(Activity activity) {
        mainActivity = activity;
    }

    private static volatile JalnovexApplication instance = null;
    /**
     * Throws IllegalStateException when called before onCreate has run, because instance is null
     * until then.
     */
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

    /**
     * Any exception during setup is swallowed, so a failure leaves unchanged whichever defaults
     * had not yet been replaced.
     */
    public static void handleSSLHandshake() {
        try {
            // Certificates and host names are checked as the platform checks them.
            TrustManagerFactory platformTrust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trust store.
            platformTrust.init((KeyStore) null);
            // The cast assumes that the first trust manager the factory returns is an
            // X509TrustManager.
            final X509TrustManager platformCerts = (X509TrustManager) platformTrust.getTrustManagers()[0];
            // The current default is captured before it is replaced below, so the wrapper
            // delegates to the previous verifier and not to itself, which would recurse.
            final HostnameVerifier platformHosts = HttpsURLConnection.getDefaultHostnameVerifier();
            TrustManager[] checkedCerts = new TrustManager[]{new X509TrustManager() {
                public X509Certificate[] getAcceptedIssuers() {
                    return platformCerts.getAcceptedIssuers();
                }

                @Override
                public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                    platformCerts.checkClientTrusted(certs, authType);
                }

                @Override
                public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                    platformCerts.checkServerTrusted(certs, authType);
                }
            }};

            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, checkedCerts, new SecureRandom());
            // Only connections created after this call pick up the new factory.
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

            // Create the host name verifier
            HostnameVerifier checkedHosts = new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return platformHosts.verify(hostname, session);
                }
            };
            // Install the host verifier
            HttpsURLConnection.setDefaultHostnameVerifier(checkedHosts);
        } catch (Exception ignored) {
        }
    }
}
