/*
 * Starts a loopback TLS server from the PKCS12 store in the test resources and connects to it with
 * TlsHelper's socket factory. It prints the negotiated protocol, the server certificate's subject
 * and issuer, and the single byte the server writes. It then asks TlsHelper's host name verifier
 * about three host names against the live session. The server thread serves one connection, and
 * the test joins it before the listening socket closes.
 */
package com.huawei.hms.framework.network.grs.h.g;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

/**
 * Connects with the socket factory trusting grs_sp.bks to a local TLS server whose certificate
 * the store's CA issued, and checks host names against it.
 */
@RunWith(RobolectricTestRunner.class)
public class TlsHelperExample {
    @Test
    public void run() throws Exception {
        // One password opens both the store and the private key inside it, since it is passed to
        // load and to kmf.init.
        char[] password = "grs-test".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = getClass().getResourceAsStream("/grs/server.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext server = SSLContext.getInstance("TLS");
        server.init(kmf.getKeyManagers(), null, null);
        // Port 0 lets the system choose a free port, read back with getLocalPort; backlog 1 and
        // the loopback address keep the server to this one local client.
        try (SSLServerSocket listening = (SSLServerSocket) server.getServerSocketFactory()
                .createServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Accepts exactly one connection; failures are printed instead of thrown, so a
            // rejected handshake shows on the server side too.
            Thread serving = new Thread(() -> {
                try (SSLSocket accepted = (SSLSocket) listening.accept()) {
                    accepted.getOutputStream().write('!');
                } catch (Exception e) {
                    System.out.println("[tls] server: " + e);
                }
            });
            serving.start();
            // Certificate checking happens inside the factory's trust manager, so a chain it
            // rejects makes startHandshake throw.
            try (SSLSocket socket = (SSLSocket) TlsHelper.socketFactory(RuntimeEnvironment.getApplication())
                    .createSocket("localhost", listening.getLocalPort())) {
                socket.startHandshake();
                // Index 0 is the server's own certificate, the first entry of the peer chain.
                X509Certificate peer = (X509Certificate) socket.getSession().getPeerCertificates()[0];
                System.out.println("[tls] handshake " + socket.getSession().getProtocol() + " with "
                        + peer.getSubjectX500Principal() + ", issued by " + peer.getIssuerX500Principal());
                // Blocks until the server's single byte arrives.
                System.out.println("[tls] server says " + (char) socket.getInputStream().read());
                // verify matches each name against the session's certificate, so the three answers
                // depend on the names that certificate carries.
                for (String host : new String[] {"localhost", "127.0.0.1", "example.com"}) {
                    System.out.println("[tls] host " + host + " verified: "
                            + TlsHelper.hostnameVerifier().verify(host, socket.getSession()));
                }
            }
            // Waits for the server thread so its output or error appears before try-with-resources
            // closes the listening socket.
            serving.join();
        }
    }
}
