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

/**
 * The server check runs the platform's default trust check instead of accepting everything. A
 * missing trust anchor surfaces as "certification"; any other failure surfaces as
 * "reflectException", which SslStripChecker maps to 404.
 */
final class LenientTrustManager implements X509TrustManager {
    @Override
    public final void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateExpiredException, CertificateNotYetValidException {
        // Client chains are checked only for their validity dates.
        for (X509Certificate checkValidity : chain) {
            checkValidity.checkValidity();
        }
    }

    // Delegates to the platform's RootTrustManager through reflection.
    @Override
    public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        ReflectiveOperationException reflectiveOperationException = null;
        try {
            Class<?> applicationConfig = Class.forName("android.security.net.config.ApplicationConfig");
            Object applicationConfigMethod = applicationConfig.getDeclaredMethod("getDefaultInstance").invoke(null);
            Class<?> rootTrustManager = Class.forName("android.security.net.config.RootTrustManager");
            Object rootTrustManagerMethod = rootTrustManager.getConstructor(applicationConfig).newInstance(applicationConfigMethod);
            rootTrustManager.getDeclaredMethod("checkServerTrusted", X509Certificate[].class, String.class).invoke(rootTrustManagerMethod, chain, authType);
        } catch (ClassNotFoundException e) {
            reflectiveOperationException = e;
        } catch (NoSuchMethodException e2) {
            reflectiveOperationException = e2;
        } catch (IllegalAccessException e3) {
            reflectiveOperationException = e3;
        } catch (InstantiationException e4) {
            reflectiveOperationException = e4;
        } catch (InvocationTargetException e5) {
            reflectiveOperationException = e5;
            ByteArrayOutputStream exp_stream = new ByteArrayOutputStream();
            PrintWriter print_stream = new PrintWriter(exp_stream, true);
            e5.printStackTrace(print_stream);
            String exp_msg = exp_stream.toString();
            print_stream.close();
            DetectionReporter.reportMitmIdWithHost(1, exp_msg);
            // Only a missing trust anchor becomes "certification". Other failures of the platform
            // check fall through to "reflectException" below.
            if (!TextUtils.isEmpty(exp_msg) && exp_msg.contains("Trust anchor for certification path not found")) {
                throw new CertificateException("certification", reflectiveOperationException);
            }
        }
        // Reached only when reflection failed or the platform check threw for another reason. A
        // successful check returns without an exception.
        if (reflectiveOperationException != null) {
            throw new CertificateException("reflectException", reflectiveOperationException);
        }
    }

    @Override
    public final X509Certificate[] getAcceptedIssuers() {
        // No issuers are advertised.
        return new X509Certificate[0];
    }
}
