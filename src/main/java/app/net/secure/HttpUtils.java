/*
 * Blocking HTTP helpers: postRequest sends a byte body with one header through a DefaultHttpClient
 * and returns the response stream, and readString drains such a stream into a String and closes
 * it. checkInterrupted runs between steps so an interrupted thread stops with
 * InterruptedIOException. postRequest also raises Checks.counter when PaymentMethod.enabled is
 * set.
 */
package app.net.secure;

import ch.datatrans.payment.PaymentMethod;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public final class HttpUtils
{

    private static final String[] strings = new String[] {
        decode(""), decode(""), decode("")
    };

    private HttpUtils()
    {
    }

    // Reverses the xor applied to the class's string constants
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length)
        {
            int mask;
            switch (i % 5)
            {
                case 0:
                    mask = 125;
                    break;
                case 1:
                    mask = 84;
                    break;
                case 2:
                    mask = 96;
                    break;
                case 3:
                    mask = 101;
                    break;
                default:
                    mask = 96;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
            i++;
        }
        return new String(chars).intern();
    }

    public static String readString(InputStream stream)
        throws IOException, InterruptedIOException
    {
        // Uses the charset name stored at index 1.
        return readString(stream, strings[1]);
    }

    public static String readString(InputStream stream, String charset)
        throws IOException, InterruptedIOException
    {
        int counter = Checks.counter;
        checkInterrupted();
        // A null stream yields an empty string rather than an exception.
        if (stream != null)
        {
            Writer writer = new StringWriter();
            char[] buffer = new char[1024];
            try
            {
                Reader reader = new BufferedReader(new InputStreamReader(stream, charset));
                while (true)
                {
                    // read returns the number of chars filled, at most 1024, or -1 at the end of
                    // the stream.
                    int read = reader.read(buffer);
                    if (read == -1)
                    {
                        if (counter == 0)
                        {
                            break;
                        }
                    } else
                    {
                        // Checked after each chunk so a long read can be cancelled between chunks.
                        checkInterrupted();
                    }
                    writer.write(buffer, 0, read);
                }
            }
            finally
            {
                // Runs even when the reader cannot be built for an unknown charset or an interrupt
                // is thrown, so the stream is closed on every path.
                stream.close();
            }
            return writer.toString();
        } else
        {
            return "";
        }
    }

    public static InputStream postRequest(URL url, String headerValue, byte[] body)
        throws IOException, InterruptedIOException
    {
        int counter = Checks.counter;
        checkInterrupted();
        BasicHttpParams params = new BasicHttpParams();
        // Both the connect timeout and the read timeout are 30000 ms, that is 30 seconds.
        HttpConnectionParams.setConnectionTimeout(params, 30000);
        HttpConnectionParams.setSoTimeout(params, 30000);
        HttpClient client = new DefaultHttpClient(params);
        HttpPost post = new HttpPost(url.toExternalForm());
        post.setHeader(strings[0], headerValue);
        post.setEntity(new ByteArrayEntity(body));
        checkInterrupted();
        // execute blocks until the response arrives; the status code is not checked, so an error
        // response also returns its body.
        HttpResponse response = client.execute(post);
        checkInterrupted();
        // The caller owns this stream and must close it, for example by passing it to readString.
        InputStream content = response.getEntity().getContent();
        if (PaymentMethod.enabled)
        {
            counter++;
            Checks.counter = counter;
        }
        return content;
    }

    private static void checkInterrupted()
        throws InterruptedIOException
    {
        // isInterrupted leaves the flag set, so later checks on the same thread keep throwing.
        if (Thread.currentThread().isInterrupted())
        {
            throw new InterruptedIOException(strings[2]);
        } else
        {
            return;
        }
    }

}
