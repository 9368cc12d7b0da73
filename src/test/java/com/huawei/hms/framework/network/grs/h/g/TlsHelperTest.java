/*
 * Tests the socket factory and hostname verifier that TlsHelper builds from the application's
 * assets. A loopback TLS server presents a certificate issued by the CA in the store, and the
 * client must complete a handshake and read one byte before the verifier is checked against
 * matching and non-matching host names. A second test swaps in an empty AssetManager and expects
 * the missing store to surface as an AssertionError whose cause is FileNotFoundException.
 */
package com.huawei.hms.framework.network.grs.h.g;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.concurrent.CompletableFuture;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

@RunWith(RobolectricTestRunner.class)
public class TlsHelperTest {
    @Test
    public void trustsServerOfStoreCaAndChecksHost() throws Exception {
        // server.p12 holds a localhost key whose certificate the CA in grs_sp.bks issued.
        char[] password = "grs-test".toCharArray();
        // The one password unlocks both the PKCS12 store and, through kmf.init, the private key
        // inside it.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = getClass().getResourceAsStream("/grs/server.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext server = SSLContext.getInstance("TLS");
        // Null trust managers and random source take the JDK defaults; the server does not ask the
        // client for a certificate.
        server.init(kmf.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port, read back with getLocalPort; the backlog of 1
        // is enough for the single client.
        try (SSLServerSocket listening = (SSLServerSocket) server.getServerSocketFactory()
                .createServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // accept blocks, so the server side runs on another thread while this thread connects;
            // any failure is rethrown so that served.get() reports it.
            CompletableFuture<Void> served = CompletableFuture.runAsync(() -> {
                try (SSLSocket accepted = (SSLSocket) listening.accept()) {
                    accepted.startHandshake();
                    accepted.getOutputStream().write(1);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            try (SSLSocket socket = (SSLSocket) TlsHelper.socketFactory(RuntimeEnvironment.getApplication())
                    .createSocket("localhost", listening.getLocalPort())) {
                // The read blocks until the server writes after its handshake, so getting 1 shows
                // that the handshake succeeded under TlsHelper's trust.
                assertEquals(1, socket.getInputStream().read());
                HostnameVerifier verifier = TlsHelper.hostnameVerifier();
                assertTrue(verifier.verify("localhost", socket.getSession()));
                assertTrue(verifier.verify("127.0.0.1", socket.getSession()));
                assertFalse(verifier.verify("other.localhost", socket.getSession()));
            }
            // Waits for the server task and rethrows its failure as an ExecutionException, before
            // try-with-resources closes the listening socket.
            served.get();
        }
    }

    @Test
    public void missingStoreIsAssertionError() {
        // Every asset lookup goes to a fresh, empty AssetManager, so opening the store file fails.
        Context noAssets = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public AssetManager getAssets() {
                return new AssetManager();
            }
        };
        AssertionError e = assertThrows(AssertionError.class, () -> TlsHelper.socketFactory(noAssets));
        assertTrue(e.getCause() instanceof FileNotFoundException);
    }
}
