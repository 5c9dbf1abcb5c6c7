/*
 * Supplies a TLS trust manager that checks a client chain only for date validity. Server chains go
 * to the platform's RootTrustManager, built by reflection from the default ApplicationConfig.
 * Failures caught here are rethrown as a CertificateException whose message is "certification" or
 * "reflectException". SslStripChecker.detectCertificateError looks for those words in the message
 * of the IOException the connection throws, to tell a rejected certificate from a platform check
 * that could not be reached.
 */
package com.cyroza.engine.net;

import android.text.TextUtils;

import com.cyroza.engine.detect.DetectionReporter;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

final class LenientTrustManager implements X509TrustManager {
    @Override
    public final void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateExpiredException, CertificateNotYetValidException {
        // Each certificate's checkValidity throws CertificateExpiredException or
        // CertificateNotYetValidException against the current time; an empty chain passes with no
        // checks.
        for (X509Certificate certificate : chain) {
            certificate.checkValidity();
        }
    }

    // Delegates to the platform's RootTrustManager through reflection.
    @Override
    public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Stays null only when the reflective call returned normally, so the test after the try
        // block throws for each caught failure.
        ReflectiveOperationException reflectiveOperationException = null;
        try {
            Class<?> applicationConfigClass = Class.forName("android.security.net.config.ApplicationConfig");
            Object defaultConfig = applicationConfigClass.getDeclaredMethod("getDefaultInstance").invoke(null);
            Class<?> rootTrustManagerClass = Class.forName("android.security.net.config.RootTrustManager");
            Object rootTrustManager = rootTrustManagerClass.getConstructor(applicationConfigClass).newInstance(defaultConfig);
            rootTrustManagerClass.getDeclaredMethod("checkServerTrusted", X509Certificate[].class, String.class).invoke(rootTrustManager, chain, authType);
        } catch (ClassNotFoundException e) {
            reflectiveOperationException = e;
        } catch (NoSuchMethodException e) {
            reflectiveOperationException = e;
        } catch (IllegalAccessException e) {
            reflectiveOperationException = e;
        } catch (InstantiationException e) {
            reflectiveOperationException = e;
        } catch (InvocationTargetException e) {
            reflectiveOperationException = e;
            // The platform's own exception is wrapped in InvocationTargetException; its printed
            // stack trace, causes included, is captured as text so both the report and the phrase
            // test see the whole chain.
            ByteArrayOutputStream traceStream = new ByteArrayOutputStream();
            PrintWriter traceWriter = new PrintWriter(traceStream, true);
            e.printStackTrace(traceWriter);
            String trace = traceStream.toString();
            traceWriter.close();
            DetectionReporter.reportMitmIdWithHost(1, trace);
            // Only the trust-anchor phrase becomes the "certification" marker; any other thrown
            // cause falls through to the "reflectException" throw below.
            if (!TextUtils.isEmpty(trace) && trace.contains("Trust anchor for certification path not found")) {
                throw new CertificateException("certification", reflectiveOperationException);
            }
        }
        if (reflectiveOperationException != null) {
            throw new CertificateException("reflectException", reflectiveOperationException);
        }
    }

    @Override
    public final X509Certificate[] getAcceptedIssuers() {
        // An empty array advertises no accepted issuers.
        return new X509Certificate[0];
    }
}
