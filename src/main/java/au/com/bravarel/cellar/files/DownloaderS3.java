/*
 * Fetches objects from an Amazon S3 bucket, with the bucket host and prefix as the base URL, and
 * signs each request. getHeaders builds a GMT timestamp and an Authorization value made of the
 * access key and a base64 HMAC-SHA1, keyed with the secret, over the method, timestamp and
 * bucket-qualified path. The base class sends these headers on both its direct and its
 * DownloadManager routes.
 */
package au.com.bravarel.cellar.files;

import android.content.Context;

import au.com.bravarel.cellar.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class DownloaderS3 extends Downloader {
	
	/**
	 * SimpleDateFormat is not thread-safe, so getHeaders formats under its lock; the pattern ends
	 * with a space and GMT is appended after formatting.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss ", Locale.US);
	static {
		DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
	}
	private final String bucketName;
	private final String rawPrefix;
	private final String accessKey;
	private final String secret;
	
	public DownloaderS3(Context context, String bucketName, String accessKeyId, String secretKey) {
		this(context, bucketName, "", accessKeyId, secretKey);
	}

	public DownloaderS3(Context context, String bucketName, String prefix, String accessKeyId, String secretKey) {
		super(context, String.format("https://%s.s3.amazonaws.com/%s", bucketName, prefix));
		this.bucketName = bucketName;
		// An empty prefix stays empty, since fixPrefix would turn it into a lone / and add an
		// extra separator to the signed path.
		this.rawPrefix = "".equals(prefix) ? "" : fixPrefix(prefix);
		this.accessKey = accessKeyId;
		this.secret = secretKey;
	}
	
	@Override
	protected Map<String, String> getHeaders(String filePath) {
		String auth = null;
		String timestamp;
		synchronized (DATE_FORMAT) {
			timestamp = DATE_FORMAT.format(new Date()) + "GMT";
		}
		try {
			// Two empty content lines sit between the method and the timestamp; bucket b, prefix
			// p/ and path x.jpg end the string with /b/p/x.jpg.
			String data = String.format("GET\n\n\n%s\n/%s/%s%s", 
					timestamp,
					bucketName, rawPrefix, filePath
					);
			auth = String.format("AWS %s:%s", accessKey, amazonHMAC(data));			
		} catch (Exception ex) {
			// signing failed; the Authorization header stays empty
		}
		
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Date", timestamp);
		headers.put("Authorization", auth);
		return headers;
	};
	
	private String amazonHMAC (String data) throws NoSuchAlgorithmException, InvalidKeyException, UnsupportedEncodingException {
		SecretKeySpec signingKey = new SecretKeySpec(secret.getBytes("UTF8"), "HmacSHA1");
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(signingKey);
		// NO_WRAP keeps the signature on one line, as a header value needs.
		return Base64.encodeToString(mac.doFinal(data.getBytes("UTF8")), android.util.Base64.NO_WRAP);
	}
}
