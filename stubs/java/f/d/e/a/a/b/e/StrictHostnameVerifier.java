// Stand-in for Huawei's strict hostname verifier (outside code no registry we reach serves): the
// host must match a DNS or IP name of the peer certificate's subject alternative names; a wildcard
// stands for the whole leftmost label only.
package f.d.e.a.a.b.e;

import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

public class StrictHostnameVerifier implements HostnameVerifier {
    private static final int DNS = 2;
    private static final int IP = 7;

    @Override
    public boolean verify(String host, SSLSession session) {
        try {
            Certificate[] chain = session.getPeerCertificates();
            if (chain.length == 0 || !(chain[0] instanceof X509Certificate)) {
                return false;
            }
            Collection<List<?>> names = ((X509Certificate) chain[0]).getSubjectAlternativeNames();
            if (names == null) {
                return false;
            }
            host = host.toLowerCase(Locale.ROOT);
            for (List<?> name : names) {
                int type = (Integer) name.get(0);
                String value = ((String) name.get(1)).toLowerCase(Locale.ROOT);
                if (type == IP ? host.equals(value) : type == DNS && matches(host, value)) {
                    return true;
                }
            }
            return false;
        } catch (SSLException | CertificateParsingException e) {
            return false;
        }
    }

    private static boolean matches(String host, String name) {
        if (!name.startsWith("*.")) {
            return host.equals(name);
        }
        int dot = host.indexOf('.');
        return dot > 0 && host.substring(dot).equals(name.substring(1));
    }
}
