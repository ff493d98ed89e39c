/*
 * Copies bottles once from an old SQLite database's documents table into a single data sink. sync
 * reads the content column in pages of 250 rows, starting at initialOffset. It converts each row
 * to a Bottle, skips valid deletion markers and writes batches of 25. After a complete run it
 * deletes the database file, and the absence of that file is what hasSynced reports. getLastOffset
 * gives the start of the last page read, a value that can be passed as initialOffset to a new
 * instance.
 */
package au.com.bravarel.cellar.sync;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import au.com.bravarel.cellar.data.IDataSink;
import au.com.bravarel.cellar.data.IDataStore;
import au.com.bravarel.cellar.types.Bottle;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class LegacySQLite implements IRepository {
    private static final int BUFFER_SIZE = 25;
    /**
     * Rows fetched per page: 250.
     */
    private static final int QUERY_SIZE = BUFFER_SIZE * 10;
    
    private final File oldDb;
    private final int initialOffset;
    
    private int lastOffset = 0;
    /**
     * Cleared by cancel or by an interrupt to stop both loops; volatile because cancel runs on
     * another thread.
     */
    private volatile boolean running = false;
    
    public LegacySQLite(Context context, String db, int initialOffset) {
        oldDb = context.getDatabasePath(db);
        this.initialOffset = initialOffset;
    }
    
    public LegacySQLite(Context context, String db) {
        this(context, db, 0);
    }
    
    @Override
    public synchronized boolean sync(Collection<String> channels, Progress progress, IDataStore... sink) {
        throw(new UnsupportedOperationException("Legacy SQLite does not support updating based on channel"));
    }
    
    @Override
    public synchronized boolean sync(Progress progress, IDataStore... dataStore) {
        if(dataStore.length != 1 || !(dataStore[0] instanceof IDataSink))
            throw(new UnsupportedOperationException("Legacy SQLite only supports a single data sink"));
        IDataSink sink = (IDataSink)dataStore[0];
        
        if(progress == null)
            progress = Progress.IGNORE;
        
        boolean retVal = false;
        // Once the database file is gone, sync does nothing and returns false.
        if(!hasSynced()) {
            running = true;
            SQLiteDatabase db = null;
            Cursor c = null;
            try {
                db = SQLiteDatabase.openDatabase(oldDb.getAbsolutePath(), null,
                        SQLiteDatabase.OPEN_READONLY);
                c = db.query("documents", new String[] {"content"}, null,
                        null, null, null, null);
                // The row count serves as both the progress total and the paging bound.
                int total = c.getCount();
                c.close();
                progress.begin(total);
                
                Bottle[] insertElements = new Bottle[BUFFER_SIZE];
                List<Bottle> insertList = Arrays.asList(insertElements);
                int itemsToInsert = 0;
                // SQLite LIMIT offset,count paging: with 600 rows and an offset of 0, pages start
                // at 0, 250 and 500.
                for(int i = initialOffset; i < total && running; i += QUERY_SIZE) {
                    c.close();
                    lastOffset = i;
                    c = db.rawQuery(String.format("SELECT content from documents LIMIT %d,%d", i, QUERY_SIZE), null);
                    while(c.moveToNext() && running) {
                        Bottle b = new Bottle(c.getString(0));
                        // Only bottles that are both valid and marked for deletion are skipped;
                        // invalid bottles are still inserted.
                        if(b.isValid() && b.shouldDelete())
                            continue;
                        insertElements[itemsToInsert] = b;
                        itemsToInsert++;
                        if(itemsToInsert == BUFFER_SIZE) {
                            sink.putAll(insertList);
                            itemsToInsert = 0;
                            System.gc();
                            // Progress is the page start plus the cursor position; for example,
                            // page 250 at position 24 reports 274.
                            progress.reportProgress(i + c.getPosition());
                            Thread.yield();
                        }
                        if(Thread.interrupted())
                            running = false;
                    }
                }
                // Buffered rows are written even after a cancel or interrupt.
                if(itemsToInsert > 0)
                    sink.putAll(insertList.subList(0, itemsToInsert));
            } catch(Exception e) {
                // Errors are not passed to progress; they just end the run as unsuccessful.
                running = false;
            } finally {
                try {c.close();} catch(Exception e) {}
                try {db.close();} catch(Exception e) {}
            }
            // Only a complete, uncanceled run deletes the database. A stopped run leaves the file,
            // so hasSynced stays false and sync can run again.
            if(running) {
                retVal = true;
                progress.end(retVal, null);
                deleteDb();
            }
            running = false;
        }
        
        return(retVal);
    }
    
    public int getLastOffset() {
        return(lastOffset);
    }
    
    @Override
    public boolean isUpdating() {
        return running;
    }
    
    @Override
    public boolean cancel() {
        boolean retVal = false;
        if(running) {
            retVal = true;
            running = false;
        }
        return(retVal);
    }
    
    public void deleteDb() {
        oldDb.delete();
    }
    
    @Override
    public boolean hasSynced() {
        return(!oldDb.exists());
    }
}
