/*
 * Caches remote images, preferring a Pictures folder on external storage and falling back to one
 * in the app's private files directory, under a directoryName subfolder with hashed names.
 */
package au.com.bravarel.cellar.files;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class RemoteImageManager extends FileManager {
	private final String directoryName;

	public RemoteImageManager(Context context, String directoryName) {
		super(new Downloader(context), RemoteImageManager.getDefaultStore(), RemoteImageManager.getFallbackStore(context));
		this.directoryName = directoryName;
	}

	private static final String PICTURES_DIR = "Pictures";

	private static File getDefaultStore() {
		File retval = new File(Environment.getExternalStorageDirectory(), PICTURES_DIR);
		if(!retval.exists())
			retval.mkdirs();
		return retval;
	}

	private static File getFallbackStore(Context context) {
		File retval = new File(context.getFilesDir(), PICTURES_DIR);
		if(!retval.exists())
			retval.mkdirs();
		return retval;
	}

	/**
	 * Keeps the text from the last dot onward, so "img/photo.jpg" gives directoryName, a
	 * separator, the base-36 digits of the path's hash and ".jpg"; a path with no dot gets no
	 * suffix.
	 */
	protected String getSaveFileName(String path) {
		int suffixPos = path.lastIndexOf('.');
		String suffix = (suffixPos < 0) ? "" : path.substring(suffixPos, path.length());
		return this.directoryName + File.separator + Integer.toString(Math.abs(path.hashCode()), 36) + suffix;
	}
}
