package au.com.bravarel.cellar.types;

import android.os.Parcel;
import android.os.Parcelable;

import au.com.bravarel.cellar.util.MD5;
import au.com.bravarel.cellar.util.SimpleCreator;

import java.io.FileNotFoundException;
import java.util.Locale;
import java.util.Map;

/**
 * File document metadata. The stored length and md5 are used to check a local java.io.File.
 */
public class File extends Bottle {
	public static final Parcelable.Creator<File> CREATOR = new SimpleCreator<File>(File.class);
	
	private static final String MIMETYPE = "mimetype";
	private static final String LENGTH = "length";
	private static final String FILENAME = "filename";
	private static final String MD5_ = "md5";

	/*
	 * (non-Javadoc)
	 * @see au.com.bravarel.cellar.types.Bottle#Bottle(java.util.Map)
	 */
	public File(Map<Object,Object> content) {
		super(content);
	}

	public File(Parcel in) {
		super(in);
	}

	/**
	 * Get mime type
	 * @return mime type
	 */
	public String getMimetype() {
		return getString(MIMETYPE);
	}
	
	/**
	 * Get length
	 * @return length
	 */
	public int length() {
		return getInt(LENGTH);
	}

	/**
	 * Verify a length against {@link #length()}
	 * @param length Length to check
	 * @return true if <var>length</var> matches {@link #length()} or {@link #length()} is empty
	 */
	public boolean checkLength(long length) {
		int thisLength = length();
		// A missing length reads as -1 and a zero length as 0, so both accept a file of any size.
		return thisLength <= 0 || length == thisLength;
	}

	/**
	 * Check a file's length and md5 checksum
	 * @param file {@link java.io.File} instance to check
	 * @return true if the length and checksum match, false if any I/O errors are encountered
	 * or if the above do not match.
	 */
	public boolean validate(java.io.File file) {
		return validate(file, true);
	}

	/**
	 * Check a file's length and md5 checksum
	 * @param file {@link java.io.File} instance to check
	 * @param strict Use strict checksum validation. If false, checksum is not checked
	 * @return true if the length and checksum match, false if any I/O errors are encountered
	 * or if the above do not match.
	 */
	public boolean validate(java.io.File file, boolean strict) {
		boolean valid = false;
	
		try {
			if (file != null && checkLength(file.length())) {
				// Length is checked first, so the digest is only computed for files of the right
				// size. Non-strict mode skips the digest entirely.
				valid = !strict || checkMd5(MD5.digest(file));
			}
		} catch (FileNotFoundException e) {
			// No file in a valid condition here so we just return the default (false)
		}
	
		return valid;
	}

	/**
	 * Get md5 checksum
	 * @return md5
	 */
	public String getMd5() {
		return getString(MD5_);
	}

	/**
	 * Verify a checksum
	 * @param md5 Checksum to check
	 * @return true if <var>md5</var> matches {@link #getMd5()} or if no checksum is set on the document
	 */
	public boolean checkMd5(String md5) {
		String thisMd5 = getMd5();
		// Exact, case-sensitive string comparison. When no checksum is stored, any value passes.
		return thisMd5 == null ? true : md5.equals(thisMd5);
	}

	/**
	 * @return Unique filename for a file document
	 */
	public String getRemoteFilename() {
		return getId();
	}

	/**
	 * @return The local filename for a File instance
	 */
	public String getLocalFilename() {
		String local = getString(FILENAME);
		String remote = getRemoteFilename();

		// If there is a filename, save it locally as "[remote filename]_[file name]" otherwise just use the remote filename.
		return local == null ? remote : String.format(Locale.ENGLISH, "%s_%s", remote, local);
	}
}
