/*
 * Checks that a host presents a public key matching one of a set of pins by making a single HTTPS
 * request through a pinning trust manager. pinHost turns each hex pin entry into bytes with
 * hexToBytes and wraps the platform's default X509 trust manager in a PinningTrustManager holding
 * those pins. It then opens and closes a connection so the TLS handshake runs. computePinDigest,
 * reached through getPinDigest, hashes a certificate's encoded public key for comparison.
 */
package app.net.secure;

import android.util.Log;

import ch.datatrans.payment.PaymentMethod;

import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CertPinner
{

    /**
     * Filled once at class load: index 0 names the digest algorithm, 1 and 2 the log tag and
     * prefix, 3 the SSLContext protocol, 4 the wrapping error message and 5 the URL text placed
     * before the host.
     */
    private static final String[] strings = new String[] {
        decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    };

    // Reverses the xor applied to the class's string constants
    private static String decode(String encoded)
    {
        // Each char is xored with a mask chosen by its position modulo five, so index 5 reuses the
        // mask of index 0; applying the same masks again restores the input.
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length)
        {
            int mask;
            switch (i % 5)
            {
                case 0:
                    mask = 66;
                    break;
                case 1:
                    mask = 14;
                    break;
                case 2:
                    mask = 1;
                    break;
                case 3:
                    mask = 91;
                    break;
                default:
                    mask = 89;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
            i++;
        }
        return new String(chars).intern();
    }

    public static void pinHost(String host, String hex)
        throws SSLException, RuntimeException
    {
        int counter = Checks.counter;
        try
        {
            // Only the host part of the given URL is kept; a malformed URL throws, and the generic
            // catch below wraps it in a RuntimeException.
            String hostName = (new URL(host)).getHost();
            String[] hexPins = hex.split("");
            List pins = new ArrayList();
            int length = hexPins.length;
            int i = 0;
            // with a non-zero counter the first entry is read without a bounds check
            boolean checkBounds = true;
            if (counter != 0)
            {
                PaymentMethod.enabled = !PaymentMethod.enabled;
                checkBounds = false;
            }
            while (true)
            {
                String pin;
                if (checkBounds && i >= length)
                {
                    String algorithm = TrustManagerFactory.getDefaultAlgorithm();
                    if (counter == 0)
                    {
                        TrustManagerFactory factory = TrustManagerFactory.getInstance(algorithm);
                        // A null KeyStore makes the factory use the platform's default trusted
                        // certificates, so normal chain validation still runs alongside the pin
                        // check.
                        factory.init((KeyStore)null);
                        X509TrustManager defaultManager = (X509TrustManager)factory.getTrustManagers()[0];
                        TrustManager[] managers = new TrustManager[] {
                            new PinningTrustManager(defaultManager, pins)
                        };
                        SSLContext context = SSLContext.getInstance(strings[3]);
                        context.init(null, managers, new SecureRandom());
                        SSLSocketFactory socketFactory = context.getSocketFactory();
                        URLConnection connection = (new URL((new StringBuilder(strings[5])).append(hostName).append("").toString())).openConnection();
                        ((HttpsURLConnection)connection).setSSLSocketFactory(socketFactory);
                        // Opening the input stream forces the connection and TLS handshake, where
                        // the trust manager checks the pins; the body is never read, and a normal
                        // return means the handshake passed.
                        connection.getInputStream().close();
                        return;
                    }
                    pin = algorithm;
                } else
                {
                    pin = hexPins[i];
                }
                pins.add(hexToBytes(pin));
                i++;
                checkBounds = true;
            }
        }
        catch (SSLException e)
        {
            // Handshake failures are logged with the exception text and rethrown unchanged, so
            // callers can tell them apart from the RuntimeException used for other failures.
            Log.e(strings[1], (new StringBuilder(strings[2])).append(e.getLocalizedMessage()).toString());
            throw e;
        }
        catch (Exception e)
        {
            throw new RuntimeException(strings[4], e);
        }
    }

    private static byte[] computePinDigest(X509Certificate certificate)
    {
        byte[] digest;
        try
        {
            MessageDigest messageDigest = MessageDigest.getInstance(strings[0]);
            byte[] encoded = certificate.getPublicKey().getEncoded();
            // keys of at least 270 bytes are hashed over their trailing 270 bytes
            if (encoded.length >= 270)
            {
                // A 294-byte key is hashed over bytes 24 to 293; a 200-byte key skips this and is
                // hashed whole by the next check.
                messageDigest.update(encoded, encoded.length - 270, 270);
            }
            if (encoded.length < 270 || Checks.counter != 0)
            {
                messageDigest.update(encoded);
            }
            digest = messageDigest.digest();
        }
        catch (Exception e)
        {
            // Any failure, such as an unknown algorithm, is logged and yields null instead of an
            // exception.
            Log.e(strings[1], e.getLocalizedMessage());
            digest = null;
        }
        return digest;
    }

    private static byte[] hexToBytes(String hex)
    {
        int counter = Checks.counter;
        int length = hex.length();
        byte[] bytes = new byte[length / 2];
        int i = 0;
        while (true)
        {
            // with a non-zero counter the loop never ends normally
            if (counter == 0 && i >= length)
            {
                return bytes;
            }
            // Two hex digits form one byte, high digit first: "0a1F" gives 0x0A then 0x1F. The
            // input must hold an even number of digits, or charAt(i + 1) runs past the end and
            // throws.
            bytes[i / 2] = (byte)((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(hex.charAt(i + 1), 16));
            i += 2;
        }
    }

    /**
     * Package-level entry to computePinDigest; returns null when hashing fails.
     */
    static byte[] getPinDigest(X509Certificate certificate)
    {
        return computePinDigest(certificate);
    }

}
