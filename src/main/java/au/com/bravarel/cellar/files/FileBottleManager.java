package au.com.bravarel.cellar.files;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import au.com.bravarel.cellar.types.Image;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * FileBottleManager extends FileManager with the ability to delete local files
 * along with their parent channel and store a database mapping local filename to
 * channel and document id.
 * <p>
 * It also changes the separator character between parent and file from pipe to
 * hyphen.
 *
 */
public class FileBottleManager extends FileManager {
	/**
	 * Records which channel each downloaded document belongs to, so deleteChannel can find its
	 * local files later.
	 */
	private final DatabaseHelper channelDb;

	public FileBottleManager(Context context, Downloader downloader, File defaultStore, File... alternateStores) {
		super(downloader, defaultStore, alternateStores);
		// Makes getRemoteFile URI-encode the remote path before handing it to the downloader.
		this.encodeFilename = true;
		this.channelDb = new DatabaseHelper(context);
	}

	@Override
	public void close() {
		super.close();
		this.channelDb.close();
	}

	@Override
	protected String getSaveFileName(String path) {
		// The pipe between parent and file becomes a hyphen in the local name, so "parent|doc.pdf"
		// is stored as "parent-doc.pdf".
		return path.replace('|', '-');
	}

	@Override
	protected String getLegacySaveFileName(String path) {
		// getLocalFile passes the already hyphenated name, so this is the base-36 form of that
		// name's absolute hash code. A file found under it is renamed to the hyphenated name.
		return Integer.toString(Math.abs(path.hashCode()), 36);
	}

	/**
	 * Get local file associated with File given.  Do not download.
	 *
	 * @param file File to get local file for
	 */
	public File getLocalFile(au.com.bravarel.cellar.types.File file) {
		if(file == null) return null;
		File retval = this.getLocalFile(file.getLocalFilename());
		// The partial check fails the lookup but leaves the local file on disk.
		if(!file.validate(retval, false))
			retval = null;
		return retval;
	}

	/**
	 * Fetch if required and get local filehandle for given File
	 *
	 * @param file File to get local handle for
	 * @return handle, or null if file could not be downloaded or does not exist
	 * locally.
	 */
	public File getFile(au.com.bravarel.cellar.types.File file) {
		return this.getFile(file, ValidateMode.IfNew);
	}

	/**
	 * Fetch if required and get local filehandle for given File
	 *
	 * @param file File to get local handle for
	 * @param verify whether the existing local copy should always be checked against the file
	 * @return handle, or null if file could not be downloaded or does not exist
	 * locally.
	 */
	public File getFile(au.com.bravarel.cellar.types.File file, boolean verify) {
		return this.getFile(file, ValidateMode.fromBoolean(verify));
	}

	/**
	 * Fetch if required and get local filehandle for given File
	 *
	 * @param file File to get local handle for
	 * @param mode indicates if validation and hash checking should be performed
	 * @return handle, or null if file could not be downloaded or does not exist
	 * locally.
	 */
	public File getFile(au.com.bravarel.cellar.types.File file, ValidateMode mode) {
		if(file == null) return null;
		File retval = this.getLocalFile(file.getLocalFilename());
		// A download happens when there is no usable local copy, or when the mode checks existing
		// copies and this one fails. Only Always asks validate for the full check.
		if(retval == null || (mode.checkExisting() && !file.validate(retval, mode.checkFull()))) {
			// Synchronized to avoid getting two remote copies concurrently.
			synchronized(this) {
				// With remote use switched off, a missing or failed copy yields null rather than
				// the stale file.
				if(this.getUseRemote()) {
					// getNewLocalFile creates an empty target file first and throws if no store is
					// writable. It gives null for an existing file, so a failed copy is deleted first.
					if(retval != null) retval.delete();
					retval = this.getRemoteFile(file.getRemoteFilename(), this.getNewLocalFile(file.getLocalFilename()));
					// For AlwaysPartial and Always the new download gets the full check. A failing
					// file is deleted so the next lookup does not find it.
					if(mode.checkNew() && !file.validate(retval, true)) {
						if(retval != null) retval.delete();
						retval = null;
					}
				} else {
					retval = null;
				}
			}
		}
		return retval;
	}

	/**
	 * Delete local file (if it exists!) of given bottle, and deassociate it 
	 * with given channel.
	 * 
	 * @param bottle File to delete
	 * @param channel channel to deassociate file from
	 * @return true if file was deleted. False if local file not found.
	 */
	public boolean deleteFile(au.com.bravarel.cellar.types.File bottle, String channel) {
		// The database row goes even if no local file exists or the delete fails.
		this.channelDb.unregisterFileChannel(bottle.getId());
		return this.deleteFile(bottle.getLocalFilename());
	}

	/**
	 * Delete local cache of channel, and purge database of files belonging to
	 * channel
	 * @return Set of document ids of files deleted
	 */
	public Set<String> deleteChannel(String channel) {
		// Only files queued through fetchAsync are registered, so files fetched by getFile are not
		// removed here.
		return this.channelDb.deleteFiles(channel);
	}

	public Drawable getDrawable(Image img) {
		return this.getDrawable(img, false);
	}

	public Drawable getDrawable(Image img, boolean verify) {
		Drawable retval = null;
		try {
			// Any failure, including getFile returning null, is swallowed and gives null.
			retval = Drawable.createFromPath(this.getFile(img, ValidateMode.fromBoolean(verify)).getCanonicalPath());
		} catch(Exception e) { }
		return retval;
	}

	public void fetchAsync(au.com.bravarel.cellar.types.File bottle, String channel) {
		// Queues a background download only when the local copy does not pass the full check.
		if(bottle != null && !bottle.validate(this.getLocalFile(bottle.getLocalFilename()), true))
			ConnectionManager.getInstance().push(new DownloadFileRunnable(bottle, channel));
	}

	private class DownloadFileRunnable implements Runnable {
		private final au.com.bravarel.cellar.types.File bottle;
		private final String channel;

		public DownloadFileRunnable(au.com.bravarel.cellar.types.File bottle, String channel) {
			this.bottle = bottle;
			this.channel = channel;
		}

		@Override
		public void run() {
			String localPath = this.bottle.getLocalFilename();
			// Checked again on the worker: only a local copy passing the full check stops the
			// download. A failing copy is deleted so the new one can be created in its place.
			if(!this.bottle.validate(FileBottleManager.this.getLocalFile(localPath), true)) {
				FileBottleManager.this.deleteFile(localPath);
				File local = FileBottleManager.this.getNewLocalFile(localPath);
				if(local != null) {
					// Registered before downloading, so deleteChannel also finds a partly written
					// file.
					FileBottleManager.this.channelDb.registerFileChannel(this.channel, this.bottle.getId(), local);
					FileBottleManager.this.downloader.downloadFile(Uri.encode(this.bottle.getRemoteFilename()), 
											this.bottle.length(), local);
				}
			}
		}
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		private static final String DB_NAME = "filechannel.db";
		private static final int DB_VERSION = 1;
		private static final String TABLE = "files";
		private static final String COL_CHANNEL = "channel";
		private static final String COL_DOCID = "docid";
		private static final String COL_FILENAME = "filename";

		public DatabaseHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase sqldb) {
			// docid is the primary key, so each file has one row naming its channel.
			sqldb.execSQL(String.format("CREATE TABLE IF NOT EXISTS %s (%s TEXT, %s TEXT PRIMARY KEY, %s TEXT)",
								TABLE, COL_CHANNEL, COL_DOCID, COL_FILENAME));
		}

		@Override
		public void onUpgrade(SQLiteDatabase sqldb, int oldVer, int newVer) {
			//No upgrades required yet.
		}

		public void registerFileChannel(String channel, String docid, File filehandle) {
			ContentValues values = new ContentValues();
			values.put(COL_CHANNEL, channel);
			values.put(COL_DOCID, docid);
			values.put(COL_FILENAME, filehandle.getAbsolutePath());
			// replace removes any row with the same docid before inserting.
			this.getWritableDatabase().replace(TABLE, null, values);
		}

		public void unregisterFileChannel(String docid) {
			this.getWritableDatabase().delete(TABLE, String.format("%s = ?", COL_DOCID), new String[] {docid});
		}

		public Set<String> deleteFiles(String channel) {
			Set<String> deleted = new HashSet<String>();
			Cursor cur = null;
			try {
				cur = this.getReadableDatabase().query(TABLE, new String[] {COL_DOCID, COL_FILENAME}, 
											String.format("%s = ?", COL_CHANNEL), new String[] {channel},
											null, null, null);
				int docidIdx = cur.getColumnIndex(COL_DOCID);
				int filenameIdx = cur.getColumnIndex(COL_FILENAME);
				while(cur.moveToNext()) {
					File filehandle = new File(cur.getString(filenameIdx));
					// Missing or unwritable files are skipped and their ids not returned, but
					// their rows are still deleted below.
					if(filehandle.exists() && filehandle.canWrite()) {
						filehandle.delete();
						deleted.add(cur.getString(docidIdx));
					}
				}
			} finally {
				if(cur != null)
					try {
						cur.close();
					} catch(Exception e) { }
			}
			// Runs after the cursor is closed and removes every row of the channel, whether or not
			// its file was deleted.
			this.getWritableDatabase().delete(TABLE, String.format("%s = ?", COL_CHANNEL), new String[] {channel});
			return deleted;
		}
	}
	
	/**
	 * Never validates nothing. IfNew partially checks existing copies and not new downloads.
	 * AlwaysPartial partially checks existing copies and fully checks new ones. Always fully
	 * checks both.
	 */
	public static enum ValidateMode {
		Never,
		IfNew,
		AlwaysPartial,
		Always;

		public boolean checkExisting() {
			return this != Never;
		}

		public boolean checkNew() {
			switch(this) {
				case Never:
				case IfNew:
					return false;
				default:
					return true;
			}
		}

		public boolean checkFull() {
			switch(this) {
				case Always:
					return true;
				default:
					return false;
			}
		}

		/**
		 * true maps to AlwaysPartial and false to IfNew. Never and Always are only reached by
		 * passing the enum directly.
		 */
		public static ValidateMode fromBoolean(boolean alwaysCheck) {
			return alwaysCheck ? AlwaysPartial : IfNew;
		}
	}
}
