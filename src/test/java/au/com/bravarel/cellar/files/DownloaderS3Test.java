package au.com.bravarel.cellar.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloaderS3Test {
	private static final String SECRET = "wJalrXUtnFEMI/K7MDENG";

	/** Checks the Date and Authorization headers of a request for file against the resource S3 signs. */
	private static void assertSigned(DownloaderS3 s3, String file, String resource) throws Exception {
		Map<String, String> headers = s3.getHeaders(file);
		String date = headers.get("Date");
		long at = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).parse(date).getTime();
		assertTrue(date, date.endsWith(" GMT") && Math.abs(at - System.currentTimeMillis()) < 60000);
		// StringToSign = verb, Content-MD5, Content-Type, Date, then /bucket/key (AWS S3 REST authentication)
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(SECRET.getBytes("UTF-8"), "HmacSHA1"));
		byte[] signature = mac.doFinal(("GET\n\n\n" + date + "\n" + resource).getBytes("UTF-8"));
		assertEquals("AWS AKIDEXAMPLE:" + Base64.getEncoder().encodeToString(signature), headers.get("Authorization"));
	}

	@Test
	public void signsARequestWithSignatureVersion2() throws Exception {
		assertSigned(new DownloaderS3(RuntimeEnvironment.getApplication(), "bucket", "pre", "AKIDEXAMPLE", SECRET),
				"batch/1.json.gz", "/bucket/pre/batch/1.json.gz");
		// without a prefix the request asks for https://bucket.s3.amazonaws.com/file.png
		assertSigned(new DownloaderS3(RuntimeEnvironment.getApplication(), "bucket", "AKIDEXAMPLE", SECRET),
				"file.png", "/bucket/file.png");
	}
}
