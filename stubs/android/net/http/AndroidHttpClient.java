// Stand-in for the Android framework's android.net.http.AndroidHttpClient (from org.apache.http.legacy, which no registry serves):
// an Apache HttpClient with the given User-Agent, handing on to the httpclient package's DefaultHttpClient.
package android.net.http;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpProtocolParams;

public final class AndroidHttpClient extends DefaultHttpClient {

    public static AndroidHttpClient newInstance(String userAgent) {
        AndroidHttpClient client = new AndroidHttpClient();
        HttpProtocolParams.setUserAgent(client.getParams(), userAgent);
        return client;
    }

    /** Releases the client's connections. */
    public void close() {
        getConnectionManager().shutdown();
    }
}
