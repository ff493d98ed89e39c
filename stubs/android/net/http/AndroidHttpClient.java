// Stand-in for android.net.http.AndroidHttpClient, which android-all 15 no longer holds:
// a thread-safe Apache HttpClient (the served httpclient) with a user agent, closed by close().
package android.net.http;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.HttpProtocolParams;

public final class AndroidHttpClient extends DefaultHttpClient {

	private AndroidHttpClient(String userAgent) {
		super(new PoolingClientConnectionManager());
		HttpProtocolParams.setUserAgent(getParams(), userAgent);
	}

	public static AndroidHttpClient newInstance(String userAgent) {
		return new AndroidHttpClient(userAgent);
	}

	public void close() {
		getConnectionManager().shutdown();
	}
}
