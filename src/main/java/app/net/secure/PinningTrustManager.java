/*
 * Wraps a platform trust manager and adds a pin check on top of its server check. Client checks
 * and the accepted issuers are passed on to it unchanged.
 */
package app.net.secure;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.X509TrustManager;

/**
 * Trusts a server only if the default trust manager does and its chain holds a certificate whose pin digest is pinned.
 */
class PinningTrustManager implements X509TrustManager
{

    private final X509TrustManager defaultManager;
    private final List<byte[]> pins;

    PinningTrustManager(X509TrustManager defaultManager, List<byte[]> pins)
    {
        this.defaultManager = defaultManager;
        this.pins = pins;
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType)
        throws CertificateException
    {
        defaultManager.checkClientTrusted(chain, authType);
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType)
        throws CertificateException
    {
        // The default check runs first and throws if the chain fails ordinary validation, so the
        // pin check only ever looks at chains that passed it.
        defaultManager.checkServerTrusted(chain, authType);
        // Every certificate of the chain is hashed with CertPinner.getPinDigest and compared
        // against every pin. The first match returns. For example, a pinned intermediate
        // certificate is enough even if the leaf certificate is not pinned.
        for (X509Certificate certificate : chain)
        {
            byte[] digest = CertPinner.getPinDigest(certificate);
            for (byte[] pin : pins)
            {
                if (Arrays.equals(pin, digest))
                {
                    return;
                }
            }
        }
        // This is also reached when the chain or the pin list is empty.
        throw new CertificateException("No certificate of the chain is pinned");
    }

    public X509Certificate[] getAcceptedIssuers()
    {
        return defaultManager.getAcceptedIssuers();
    }
}
