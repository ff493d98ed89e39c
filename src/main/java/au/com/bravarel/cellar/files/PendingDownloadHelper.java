/*
 * Keeps a SQLite table of downloads still in progress, one row per object and URL pair, recording
 * the destination file, expected size, bytes done, entity tag and an optional download manager id.
 * Callers add an entry, update its progress while it runs, and remove it with markAsDone once
 * finished. Rows are addressed either by SQLite's rowid or by looking up the object and URL. The
 * list methods wrap query results in EntryCursor, which reads columns by name and gives defaults
 * for any column the query lacks.
 */
package au.com.bravarel.cellar.files;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.IOException;

public class PendingDownloadHelper {
	static final String DB_NAME = "pending_files.db";
	static final int DB_VERSION = 1;

	static final String TABLE_PENDING = "pending";

	static final String COLUMN_ROWID = "rowid";
	static final String COLUMN_OBJECT = "object";
	static final String COLUMN_URL = "url";
	static final String COLUMN_DESTINATION = "dest";
	static final String COLUMN_SIZE = "size";
	static final String COLUMN_ETAG = "etag";
	static final String COLUMN_PROGRESS = "progress";
	static final String COLUMN_DMID = "d_manager";

	/**
	 * SQLite leaves the implicit rowid out of "*" for this table, so it is named first to be
	 * readable through EntryCursor.
	 */
	static final String[] LIST_COLS = {COLUMN_ROWID, "*"};
	static final String[] ID_COLS = {COLUMN_ROWID};

	private final SQLHelper sql;

	public PendingDownloadHelper(Context context) {
		this.sql = new SQLHelper(context);
	}

	/**
	 * Stores -1 as the manager id, which listDownloadManagerEntries filters out.
	 */
	public long addPendingEntry(String object, String url, File destination, long expectedSize) {
		return this.addPendingEntry(object, url, destination, expectedSize, -1);
	}

	public synchronized long addPendingEntry(String object, String url, File destination, 
										long expectedSize, long downloadManagerId) {
		// An existing object and URL pair is reused rather than inserted, since the table holds
		// them unique; the stored destination and size are then left unchanged and only a positive
		// manager id is written.
		long rowId = this.getRowId(object, url);
		if(rowId < 0) {
			final ContentValues values = new ContentValues();
			values.put(COLUMN_OBJECT, object);
			values.put(COLUMN_URL, url);
			String dstStr;
			// The canonical path is stored when it can be resolved; on IOException the absolute
			// path is kept instead.
			try {
				dstStr = destination.getCanonicalPath();
			} catch(IOException ioe) {
				dstStr = destination.getAbsolutePath();
			}
			values.put(COLUMN_DESTINATION, dstStr);
			values.put(COLUMN_SIZE, expectedSize);
			values.put(COLUMN_DMID, downloadManagerId);
			values.put(COLUMN_PROGRESS, 0);
			// insert returns the new rowid, or -1 if the insert fails.
			rowId = this.sql.getWritableDatabase().insert(TABLE_PENDING, null, values);

		} else if(downloadManagerId > 0) {
			final ContentValues values = new ContentValues();
			values.put(COLUMN_DMID, downloadManagerId);
			this.sql.getWritableDatabase().update(TABLE_PENDING, values, String.format("%s = ?", COLUMN_ROWID), 
										new String[] {Long.toString(rowId)});
		}
		return rowId;
	}

	private synchronized long getRowId(String object, String url) {
		long rowId = -1;
		Cursor dbCursor = null;
		try {
			dbCursor = this.sql.getReadableDatabase().query(TABLE_PENDING, ID_COLS, 
										String.format("(%s = ?) AND (%s = ?)", COLUMN_OBJECT, COLUMN_URL), 
										new String[] {object, url}, null, null, null);
			// Only the first match is read; the UNIQUE constraint allows at most one.
			if(dbCursor.moveToFirst()) {
				rowId = dbCursor.getLong(dbCursor.getColumnIndex(COLUMN_ROWID));
			}
		} finally {
			if(dbCursor != null) {
				try {
					dbCursor.close();
				} catch(Exception e) { }
			}
		}
		return rowId;
	}

	public synchronized long updateProgress(long rowId, String eTag, long progress) {
		final ContentValues values = new ContentValues();
		values.put(COLUMN_PROGRESS, progress);
		// eTag is written on every call, so a null argument clears any stored tag.
		values.put(COLUMN_ETAG, eTag);
		this.sql.getWritableDatabase().update(TABLE_PENDING, values, String.format("%s = ?", COLUMN_ROWID), 
										new String[] {Long.toString(rowId)});
		return rowId;
	}

	public long updateProgress(String object, String url, String eTag, long progress) {
		// The lookup and the update each take the lock on their own; -1 is returned and nothing
		// changes when no entry matches.
		final long rowId = this.getRowId(object, url);
		if(rowId >= 0) this.updateProgress(rowId, eTag, progress);
		return rowId;
	}

	/**
	 * Deleting the row is how an entry is marked as done; no flag is kept.
	 */
	public synchronized long markAsDone(long rowId) {
		this.sql.getWritableDatabase().delete(TABLE_PENDING, String.format("%s = ?", COLUMN_ROWID), 
										new String[] {Long.toString(rowId)});
		return rowId;
	}

	/**
	 * Returns -1 without deleting anything when the object and URL have no entry.
	 */
	public long markAsDone(String object, String url) {
		final long rowId = this.getRowId(object, url);
		if(rowId >= 0) this.markAsDone(rowId);
		return rowId;
	}

	public synchronized EntryCursor listByDownloadManagerId(long dmId) {
		return new EntryCursor(this.sql.getReadableDatabase().query(TABLE_PENDING, LIST_COLS, 
								String.format("%s = ?", COLUMN_DMID), new String[] {Long.toString(dmId)}, 
								null, null, null));
	}

	public synchronized EntryCursor listBySourceObject(String object) {
		return new EntryCursor(this.sql.getReadableDatabase().query(TABLE_PENDING, LIST_COLS, 
								String.format("%s = ?", COLUMN_OBJECT), new String[] {object}, 
								null, null, null));
	}

	/**
	 * object is compared for equality with the whole object value. Entries whose manager id is -1
	 * are excluded either way.
	 */
	public synchronized EntryCursor listDownloadManagerEntries(String object) {
		// A null object lists every entry that has a manager id of zero or more.
		if(object == null) {
			return new EntryCursor(this.sql.getReadableDatabase().query(TABLE_PENDING, LIST_COLS,
									String.format("%s >= 0", COLUMN_DMID), null, 
									null, null, null));
		} else {
			return new EntryCursor(this.sql.getReadableDatabase().query(TABLE_PENDING, LIST_COLS, 
									String.format("(%s = ?) AND (%s >= 0)", COLUMN_OBJECT, COLUMN_DMID), 
									new String[] {object}, null, null, null));
		}
	}

	public void close() {
		this.sql.close();
	}

	public static class EntryCursor extends CursorWrapper {
		private final int columnObject;
		private final int columnUrl;
		private final int columnDestination;
		private final int columnSize;
		private final int columnDMId;
		private final int columnProgress;
		private final int columnRowId;
		private final int columnETag;

		/**
		 * Column indexes are looked up once here; getColumnIndex gives -1 for a column the query
		 * did not return, and each getter then returns an empty string, null or -1 instead of
		 * reading.
		 */
		public EntryCursor(Cursor cursor) {
			super(cursor);
			this.columnRowId = cursor.getColumnIndex(COLUMN_ROWID);
			this.columnObject = cursor.getColumnIndex(COLUMN_OBJECT);
			this.columnUrl = cursor.getColumnIndex(COLUMN_URL);
			this.columnDestination = cursor.getColumnIndex(COLUMN_DESTINATION);
			this.columnSize = cursor.getColumnIndex(COLUMN_SIZE);
			this.columnProgress = cursor.getColumnIndex(COLUMN_PROGRESS);
			this.columnETag = cursor.getColumnIndex(COLUMN_ETAG);
			this.columnDMId = cursor.getColumnIndex(COLUMN_DMID);
		}

		public String getSourceObject() {
			return (this.columnObject == -1) ? "" : this.getString(this.columnObject);
		}

		public String getSourceURL() {
			return (this.columnUrl == -1) ? "" : this.getString(this.columnUrl);
		}

		public File getDestination() {
			return (this.columnDestination == -1) ? null : new File(this.getString(this.columnDestination));
		}

		public long getExpectedSize() {
			return (this.columnSize == -1) ? -1 : this.getLong(this.columnSize);
		}

		public long getProgress() {
			return (this.columnProgress == -1) ? -1 : this.getLong(this.columnProgress);
		}

		public long getRowId() {
			return (this.columnRowId == -1) ? -1 : this.getLong(this.columnRowId);
		}

		public long getDownloadManagerId() {
			return (this.columnDMId == -1) ? -1 : this.getLong(this.columnDMId);
		}

		public String getEtag() {
			return (this.columnETag == -1) ? null : this.getString(this.columnETag);
		}
	}

	protected static class SQLHelper extends SQLiteOpenHelper {
		public SQLHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase sqldb) {
			// The positional format arguments reuse the object and URL names in the UNIQUE clause,
			// which makes each object and URL pair occur at most once.
			sqldb.execSQL(String.format("CREATE TABLE IF NOT EXISTS %1$s(%2$s TEXT, %3$s TEXT, %4$s TEXT, "
								+"%5$s INTEGER, %6$s TEXT, %7$s INTEGER, %8$s INTEGER, UNIQUE(%2$s, %3$s))",
								TABLE_PENDING, COLUMN_OBJECT, COLUMN_URL, COLUMN_DESTINATION, COLUMN_SIZE, 
								COLUMN_ETAG, COLUMN_PROGRESS, COLUMN_DMID));
		}

		@Override
		public void onUpgrade(SQLiteDatabase sqldb, int oldV, int newV) {
			//No upgrades yet.
		}
	}
}
