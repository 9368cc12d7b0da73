/*
 * Supplies the TLS pieces for this package's network requests: a strict hostname verifier, and a
 * socket factory whose trust comes from a BKS store read from the app's assets.
 */
package com.huawei.hms.framework.network.grs.h.g;

import android.content.Context;

import com.huawei.hms.framework.network.grs.GrsApp;

import f.d.e.a.a.b.BksTrustManager;
import f.d.e.a.a.b.TlsSocketFactory;
import f.d.e.a.a.b.e.StrictHostnameVerifier;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

public class TlsHelper
{
    public static HostnameVerifier hostnameVerifier() {
        return new StrictHostnameVerifier();
    }
    
    public static SSLSocketFactory socketFactory(final Context context) {
        try {
            // The asset name is the brand string returned for "/" followed by grs_sp.bks. A
            // missing asset raises IOException.
            final InputStream store = context.getAssets().open(GrsApp.getInstance().getBrand("/") + "grs_sp.bks");
            return new TlsSocketFactory(new BksTrustManager(store, ""));
        }
        catch (NoSuchAlgorithmException ex) {
            // Each checked failure is rethrown as an AssertionError, so callers never receive a
            // null factory and need no catch block.
            throw new AssertionError(ex);
        }
        catch (KeyManagementException ex) {
            throw new AssertionError(ex);
        }
        catch (IOException ex) {
            throw new AssertionError(ex);
        }
    }
}
