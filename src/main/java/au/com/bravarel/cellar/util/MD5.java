/*
 * Computes MD5 digests of a UTF-8 string or of a file's bytes and renders them as lower-case hex,
 * two digits per byte. Both public methods take a fresh MessageDigest from newDigest and finish
 * through toHex, so no digest state is shared between calls.
 */
package au.com.bravarel.cellar.util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * MD5 digests as lower-case hex strings.
 */
public final class MD5 {
	private MD5() {}

	public static String digest(final String data) {
		final MessageDigest md = newDigest();
		try {
			md.update(data.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return toHex(md.digest());
	}

	public static String digest(final java.io.File file) throws FileNotFoundException {
		final MessageDigest md = newDigest();
		final InputStream in = new FileInputStream(file);
		try {
			final byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				md.update(buffer, 0, read);
			}
		} catch (IOException e) {
			CL.e("Could not read " + file, e);
			// A read failure after the file is open yields null rather than a partial digest; a
			// missing file instead throws FileNotFoundException from the constructor above,
			// outside this try.
			return null;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
		return toHex(md.digest());
	}

	private static MessageDigest newDigest() {
		try {
			return MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String toHex(final byte[] bytes) {
		final StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// Masking with 0xff turns a negative byte such as -1 into 255, so it prints as ff and
			// not as a sign-extended value; %02x pads a byte of 10 to 0a.
			sb.append(String.format(Locale.ENGLISH, "%02x", b & 0xff));
		}
		return sb.toString();
	}
}
