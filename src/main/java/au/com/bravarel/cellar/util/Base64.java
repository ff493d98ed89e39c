package au.com.bravarel.cellar.util;

/**
 * Base64 encoding, handed on to {@link android.util.Base64}.
 */
public final class Base64 {
	private Base64() {}

	public static String encodeToString(final byte[] input, final int flags) {
		return android.util.Base64.encodeToString(input, flags);
	}
}
