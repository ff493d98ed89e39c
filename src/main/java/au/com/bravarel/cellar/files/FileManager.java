package au.com.bravarel.cellar.files;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;

import au.com.bravarel.cellar.util.CL;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Manager of local and remote file caches.  Simple system to locally cache remote files.
 * 
 * Local file will be kept unless another fetch is specifically requested.
 *
 */
public class FileManager {
	/**
	 * Kept in insertion order: lookups search every store in turn, and new files go to the first
	 * writable one.
	 */
	private final Collection<File> stores;
	private boolean useRemote = true;
	protected final Downloader downloader;
	protected boolean encodeFilename = false;

	
	public FileManager(Downloader downloader, File primary, File... secondaries) {
		this.downloader = downloader;
		this.stores = new ArrayList<File>(secondaries.length+1);
		this.addStore(primary);
		for(File store : secondaries) {
			this.addStore(store);
		}
		// Null, non-directory and unreadable stores are skipped with a warning, so this throws
		// only when none was accepted.
		if(stores.size() == 0) {
			throw new IllegalArgumentException("No valid directories given");
		}
	}

	private boolean addStore(File store) {
		boolean retval = false;
		if(store != null) {
			// A path that does not exist yet is accepted and created.
			if(store.exists() && (!store.isDirectory() || !store.canRead())) {
				Log.w(CL.getLogTag(), store.getAbsolutePath() + " is not a readable directory");
			} else {
				store.mkdirs();
				if(this.stores.add(store)) {
					retval = true;
				}
			}
		}
		return retval;
	}

	public synchronized void setUseRemote(boolean useRemote) {
		this.useRemote = useRemote;
	}

	protected boolean getUseRemote() {
		return this.useRemote;
	}

	public File getFile(String path) {
		File retval;
		// Locks the given String instance, so only callers sharing that instance are serialised
		// here. Remote fetches are also serialised on this.
		synchronized(path) {
			retval = this.getLocalFile(path);
			if(retval == null) {
				synchronized(this) {
					if(this.useRemote)
						retval = this.getRemoteFile(path);
				}
			}
		}
		return retval;
	}

	public boolean deleteFile(String path) {
		synchronized(path) {
			File filehandle = this.getLocalFile(path);
			return (filehandle != null) ? filehandle.delete() : false;
		}
	}

	public Drawable getDrawable(String path) {
		Drawable retval = null;
		try {
			retval = Drawable.createFromPath(this.getFile(path).getCanonicalPath());
		} catch(Exception e) { }
		return retval;
	}

	public File getLocalFile(String path) {
		File filehandle = null;
		final String localPath = this.getSaveFileName(path);
		for (File store : stores) {
			filehandle = new File(store, localPath);
			if(filehandle.exists() && filehandle.canRead()) {
				// A zero-length file counts as absent and is deleted, so an interrupted download
				// leaves no empty stub behind.
				if(filehandle.length() > 0) return filehandle;
				filehandle.delete();
			} else {
				// The legacy name is only tried when the current name is not readable. A legacy
				// file is renamed and, if the rename succeeds, returned without a length check.
				String legacy = this.getLegacySaveFileName(localPath);
				if(legacy != null) {
					filehandle = new File(store, legacy);
					if(filehandle.exists() && filehandle.canWrite()) {
						final File dest = new File(store, localPath);
						if(filehandle.renameTo(dest))
							return dest;
					}
				}
			}
			// Cleared so an empty file deleted above is not returned after the last store.
			filehandle = null;
		}
		return filehandle;
	}

	protected String getSaveFileName(String path) {
		return path;
	}

	protected String getLegacySaveFileName(String path) {
		return null;
	}

	protected File getNewLocalFile(String path) {
		File store = null;
		for (File s : stores) {
			if(s.canWrite()) {
				store = s;
				break;
			}
		}
		if(store == null) throw new RuntimeException("No writable directories");
		
		final File filehandle = new File(store, this.getSaveFileName(path));
		File fileDir = filehandle.getParentFile();
		if(fileDir != store) fileDir.mkdirs();
		try {
	    	// createNewFile returns false when the file already exists, so an existing file gives
	    	// null rather than being reused.
	    	if(!fileDir.exists() || !fileDir.isDirectory() || !filehandle.createNewFile())
	    		return null;
		} catch(IOException ioe) {
			return null;
		}
    	return filehandle;
	}

	/**
	 * Get remote file and store in local cache.
	 * 
	 * @param path path of file to fetch
	 * @return handle of local file, or null on failure
	 */
	protected File getRemoteFile(String path) {
		return this.getRemoteFile(path, this.getNewLocalFile(path));
	}

	/**
	 * Get remote file and store in local cache.
	 * 
	 * @param path path of file to fetch
	 * @param filehandle local file to store the download in
	 * @return handle of local file, or null on failure
	 */
	protected final File getRemoteFile(String path, File filehandle) {
		boolean success = false;
		if(filehandle != null) {
			try {
				success = this.downloader.downloadFile(this.encodeFilename ? Uri.encode(path) : path, filehandle);
				// A failed download is deleted, so a partly written file is not kept as cached. An
				// empty result counts as failure even if the downloader reported success.
				if(!success || filehandle.length() == 0) {
					filehandle.delete();
					success = false;
				}
			} catch(Exception e) { 
				if(filehandle != null && filehandle.exists()) {
					filehandle.delete();
				}
				success = false;
			}
		}
		return (success ? filehandle : null);
	}

	public void checkExisting() {
		Thread t = new Thread(new Runnable() {
			public void run() {
				FileManager.this.downloader.checkExisting();
			}
		});
		// Returns at once; the downloader's check runs on a new maximum-priority thread.
		t.setPriority(Thread.MAX_PRIORITY);
		t.start();
	}

	public void close() {
		this.downloader.close();
	}
}
