package au.com.bravarel.cellar.data.net;

import android.annotation.TargetApi;
import android.net.http.AndroidHttpClient;
import android.os.Build;
import android.util.Log;

import au.com.bravarel.cellar.Cellar;
import au.com.bravarel.cellar.util.CL;
import au.com.bravarel.cellar.util.JSONArrayStream;
import au.com.bravarel.cellar.util.MD5;
import au.com.bravarel.cellar.util.StreamHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

/**
 * Class to support calling a JSON-RPC server.
 * 
 */
public class NetworkHelper {
	public static final String KEY_LIST = "list";
	public static final String KEY_DATA = "data";
	protected static final String ENVIRONMENT = "env";
	protected static final String METHOD = "method";
	protected static final String PARAMS = "params";

	private static final boolean LOG_JSON_RESPONSE = false;

	public final URI apiEndpoint;
	private final String apiEnvironment;
	private final String cellarKey;
	private final String cellarSecret;
	private String cellarUsername;
	private String cellarPassword;
	private final HttpClient httpClient;

	/**
	 * @param apiEndpoint
	 *            the apiEndpoint to set
	 */
	public NetworkHelper(URI apiEndpoint, String apiEnvironment) {
		this(apiEndpoint, apiEnvironment, null, null);
	}

	/**
	 * @param apiEndpoint
	 *            the apiEndpoint to set
	 */
	@TargetApi(Build.VERSION_CODES.FROYO)
	public NetworkHelper(URI apiEndpoint, String apiEnvironment, String cellarKey, String cellarSecret) {
		this.apiEndpoint = apiEndpoint;
		this.apiEnvironment = apiEnvironment;
		this.cellarKey = cellarKey;
		this.cellarSecret = cellarSecret;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			this.httpClient = AndroidHttpClient.newInstance("Cellar");
		} else {
			this.httpClient = new DefaultHttpClient();
		}
	}

	/**
	 * Sets up the user credentials to use for subsequent http calls.
	 */
	public void setUser(String username, String password) {
		cellarUsername = username;
		cellarPassword = password;
	}

	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.FROYO)
	public void close() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			if (httpClient instanceof AndroidHttpClient)
				((AndroidHttpClient) httpClient).close();
		}
	}

	public void authenticate(HttpRequest request, String data) {
		if (cellarKey != null && cellarSecret != null) {
			authenticateCellar(request, cellarKey, cellarSecret, data);
		}
		if (cellarUsername != null && cellarPassword != null) {
			authenticateUser(request, cellarUsername, cellarPassword);
		}
	}

	/**
	 * Authenticate a {@link HttpRequest} using the parameters passed.
	 * 
	 * @param request
	 *            {@link HttpRequest} to authenticate
	 * @param key
	 *            {@link String} identifying the sender of the request
	 * @param secret
	 *            {@link String} the secret to identify the sender of the request
	 * @param data
	 *            {@link String} the data to be sent over the wire
	 */
	public static void authenticateCellar(HttpRequest request, String key, String secret, String data) {
		String timestamp = Long.toString(System.currentTimeMillis()
				/ 1000);
		request.addHeader(new BasicHeader(CellarRPC.HEADER_KEY, key));
		request.addHeader(new BasicHeader(CellarRPC.HEADER_TIMESTAMP, timestamp));
		request.addHeader(new BasicHeader(CellarRPC.HEADER_VERIFICATION, MD5.digest(secret + data + timestamp)));
	}

	/**
	 * Authenticate a {@link HttpRequest} using the parameters passed.
	 * 
	 * @param request
	 *            {@link HttpRequest} to authenticate
	 * @param username
	 *            {@link String} identifying the sender of the request
	 * @param password
	 *            {@link String} the password to identify the sender of the request
	 */
	public static void authenticateUser(HttpRequest request, String username, String password) {
		request.addHeader(new BasicHeader(CellarRPC.HEADER_USERNAME, username));
		request.addHeader(new BasicHeader(CellarRPC.HEADER_PASSWORD, password));
	}

	@SuppressWarnings("unchecked")
	public InputStream getStream(String method, Map<Object, Object> params, Collection<Header> headers) {
		if (params == null) {
			params = new JSONObject();
		}
		InputStream result = null;
		if (apiEnvironment != null) {
			params.put(ENVIRONMENT, apiEnvironment);
		}
		JSONObject jsonRequest = new JSONObject();
		jsonRequest.put(METHOD, method);
		jsonRequest.put(PARAMS, params);
		String data = jsonRequest.toJSONString();

		HttpPost request = new HttpPost();
		request.setURI(apiEndpoint);
		try {
			request.setEntity(new StringEntity(data, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {
			CL.log(Log.ASSERT, "Unsupported encoding", e);
		}
		authenticate(request, data);

		if (headers != null) {
			for (Header header : headers) {
				request.addHeader(header);
			}
		}

		try {
			HttpResponse response = httpClient.execute(request);

			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				result = response.getEntity().getContent();
			} else {
				handleError(response.getEntity().getContent());
			}
		} catch (ClientProtocolException e) {
			throw new RemoteCellarException(CellarRPC.ERROR, "Problem reading remote stream", e);
		} catch (IOException e) {
			throw new RemoteCellarException(CellarRPC.ERROR, "Problem reading remote stream", e);
		}
		return result;
	}

	public JSONArrayStream getJSONStream(String method, Map<Object, Object> params, Collection<Header> headers) {
		InputStream in = getStream(method, params, headers);
		return (in == null) ? null : new JSONArrayStream(in);
	}

	/**
	 * Gets the result of calling the method with the specified parameters.
	 * 
	 * @param method
	 *            the full method name, e.g. activity.addStory
	 * @param params
	 *            the param object, e.g. { story : 'blah', user : 'blah' }
	 * @return the result as a string
	 */
	public String getString(String method, Map<Object, Object> params, Collection<Header> headers) {
		String outString = null;
		InputStream in = null;

		try {
			in = getStream(method, params, headers);
			if (in != null)
				outString = StreamHelper.toString(in);
		}
		catch (IOException e) {
			throw new RemoteCellarException(CellarRPC.ERROR, "Problem reading remote stream", e);
		}
		catch (InterruptedException e) {
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
			}
		}
		return outString;
	}

	/**
	 * Gets the result of calling the method with the specified parameters.
	 * 
	 * @param method
	 *            the full method name, e.g. activity.addStory
	 * @param params
	 *            the param object
	 * @return the result as a JSONObject; lists are wrapped under "list", other values under "data"
	 */
	public JSONObject getJSON(String method, Map<Object, Object> params, Collection<Header> headers) {
		JSONObject outJSON = null;
		InputStream in = null;

		try {
			in = getStream(method, params, headers);
			Object tmp = Cellar.parse(new InputStreamReader(in));
			if (tmp instanceof JSONObject) {
				// If the JSON was already an object just return it
				outJSON = (JSONObject) tmp;
			} else if (tmp instanceof Map) {
				@SuppressWarnings("unchecked")
				Map<Object, Object> outMap = (Map<Object, Object>) tmp;
				outJSON = new JSONObject(outMap);
			} else {
				outJSON = new JSONObject();
				if (tmp instanceof List) {
					outJSON.put(KEY_LIST, tmp);
				} else {
					outJSON.put(KEY_DATA, tmp);
				}
			}
		} catch (IOException e) {
			throw new RemoteCellarException(CellarRPC.ERROR, "Problem reading remote stream", e);
		} catch (ParseException e) {
			throw new RemoteCellarException(CellarRPC.ERROR, "Problem parsing remote stream", e);
		} catch (ClassCastException e) {
			throw new RemoteCellarException(CellarRPC.ERROR, "Problem parsing remote stream", e);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
			}
		}
		return outJSON;
	}

	private void handleError(InputStream in) throws RemoteCellarException {
		String errorString = null;
		try {
			errorString = StreamHelper.toString(in);
			Object tmp = Cellar.parse(errorString);
			if (tmp instanceof Map<?, ?>) {
				Map<?, ?> errorMap = (Map<?, ?>) tmp;
				int code = CellarRPC.ERROR;
				tmp = errorMap.get(CellarRPC.ERROR_NAME);
				if (tmp instanceof Number)
					code = ((Number) tmp).intValue();
				tmp = errorMap.get(CellarRPC.ERROR_MESSAGE);
				String message = ((tmp == null) ? "No message" : tmp.toString());
				throw new RemoteCellarException(code, message);
			} else
				throw new RemoteCellarException(CellarRPC.ERROR, "Could not parse error");
		} catch (Exception e) {
			if (e instanceof RemoteCellarException)
				throw (RemoteCellarException) e;
			throw new RemoteCellarException(CellarRPC.ERROR, String.format("Could not parse error, full message: '%s'",
					errorString), e);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Wrapper for an error from the remote Cellar.
	 */
	public static class RemoteCellarException extends RuntimeException {
		private static final long serialVersionUID = 1L;
		public final int code;

		public RemoteCellarException() {
			this.code = CellarRPC.ERROR;
		}

		public RemoteCellarException(int code, String message) {
			super(String.format("Error code: %d\n%s", code, message), null);
			this.code = code;
		}

		public RemoteCellarException(int code, String message, Throwable cause) {
			super(String.format("Error code: %d\n%s", code, message), cause);
			this.code = code;
		}
	}
}
