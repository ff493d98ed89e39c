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

	@Test
	public void signsARequestWithSignatureVersion2() throws Exception {
		DownloaderS3 s3 = new DownloaderS3(RuntimeEnvironment.getApplication(), "bucket", "pre", "AKIDEXAMPLE", "wJalrXUtnFEMI/K7MDENG");
		Map<String, String> headers = s3.getHeaders("batch/1.json.gz");
		String date = headers.get("Date");
		long at = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).parse(date).getTime();
		assertTrue(date, date.endsWith(" GMT") && Math.abs(at - System.currentTimeMillis()) < 60000);
		// StringToSign = verb, Content-MD5, Content-Type, Date, then /bucket/key (AWS S3 REST authentication)
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec("wJalrXUtnFEMI/K7MDENG".getBytes("UTF-8"), "HmacSHA1"));
		byte[] signature = mac.doFinal(("GET\n\n\n" + date + "\n/bucket/pre/batch/1.json.gz").getBytes("UTF-8"));
		assertEquals("AWS AKIDEXAMPLE:" + Base64.getEncoder().encodeToString(signature), headers.get("Authorization"));
	}
}
