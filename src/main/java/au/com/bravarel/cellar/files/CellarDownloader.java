/*
 * Fetches files from below the given endpoint by passing it, with the path segments v2 and
 * filedata appended, as the downloader's prefix.
 */
package au.com.bravarel.cellar.files;

import android.content.Context;
import android.net.Uri;

public class CellarDownloader extends Downloader {

	public CellarDownloader(Context context, Uri cellarEndpoint) {
		super(context, cellarEndpoint.buildUpon().appendPath("v2").appendPath("filedata").build().toString());
	}

}
