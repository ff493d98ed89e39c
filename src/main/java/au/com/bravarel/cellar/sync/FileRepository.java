/*
 * Brings a local data sink up to date from gzipped JSON update files obtained through a
 * FileManager. sync first works out, per channel, which files are needed by comparing a downloaded
 * current.date against the stored lastupdated.date. It then imports them oldest first, streaming
 * each file's bottles into the sink in batches of 25 and recording the new last-updated date after
 * each file that succeeds. File-type bottles are also handed to the bottle manager so their
 * contents are fetched or deleted. cancel interrupts the syncing thread and a background preload
 * thread, and the volatile canceled flag is checked while items are read and after each file.
 */
package au.com.bravarel.cellar.sync;

import android.content.Context;

import au.com.bravarel.cellar.Catalogue;
import au.com.bravarel.cellar.data.IDataSink;
import au.com.bravarel.cellar.data.IDataStore;
import au.com.bravarel.cellar.files.ConnectionManager;
import au.com.bravarel.cellar.files.FileBottleManager;
import au.com.bravarel.cellar.files.FileManager;
import au.com.bravarel.cellar.types.Bottle;
import au.com.bravarel.cellar.util.JSONArrayStream;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Acts as its own comparator so syncFileList can sort entries into ascending date order.
 */
public class FileRepository implements IRepository, Comparator<FileListEntry> {
    private static final boolean DEFAULT_IGNORE_FILES = false;
    
    private static final boolean USE_GZIP = true;
    private static final boolean USE_METADATA = true;
    
    /**
     * Used to give a default size weight: sixty days of seconds (5,184,000) for a first-time batch
     * file with no readable metadata.
     */
    private static final int SECONDS_IN_DAY = 60*60*24;
    private static final long MILLISECONDS_IN_DAY = 1000L*60*60*24;
    private static final String LAST_UPDATED = "lastupdated.date";
    private static final int BUFFER_SIZE = 25;
    public static final String BATCH = "batch" + File.separatorChar;
    public static final String UPDATE = "update" + File.separatorChar;
    private static final String CURRENT_DATE = UPDATE + "current.date";
    /**
     * Day precision in UTC, so dates round-trip through file names and lastupdated.date without
     * shifting with the device's time zone.
     */
    public static final SimpleDateFormat REPO_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    static {
        REPO_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    
    private final File filesDir;
    private final FileManager fileManager;
    private final Catalogue catalogue;
    private final FileBottleManager bottleManager;
    /**
     * When true, file-type bottles are stored as plain bottles and the bottle manager is never
     * asked to fetch or delete their contents.
     */
    private final boolean ignoreFiles;
    
    /**
     * Written by cancel on another thread and read inside the import loops, hence volatile; it is
     * reset only at the start of the next sync.
     */
    private volatile boolean canceled = false;
    private boolean updating = false;
    /**
     * running is the thread inside sync, interrupted by cancel; background is the single preload
     * thread, which clears itself when done.
     */
    private Thread running = null;
    private Thread background = null;
    /**
     * Serialises sync calls; cancel does not take it, so it can reach a sync that is already
     * running.
     */
    private final Object lock = new Object();
    
    public FileRepository(Context context, FileManager manager, Catalogue catalogue, FileBottleManager bottleManager, boolean ignoreFiles) {
        fileManager = manager;
        filesDir = context.getFilesDir();
        this.catalogue = catalogue;
        this.bottleManager = bottleManager;
        this.ignoreFiles = ignoreFiles;
    }
    public FileRepository(Context context, FileManager manager, Catalogue catalogue, FileBottleManager bottleManager) {
        this(context, manager, catalogue, bottleManager, DEFAULT_IGNORE_FILES);
    }
    
    @Override
    public boolean sync(Progress progress, IDataStore... store) {
        return(sync(null, progress, store));
    }
    
    @Override
    public boolean sync(Collection<String> channels, Progress progress, IDataStore... dataStore) {
        // Exactly one store is accepted, and it must be an IDataSink, because import writes and
        // removes bottles.
        if(dataStore.length != 1 || !(dataStore[0] instanceof IDataSink))
            throw(new UnsupportedOperationException("File sync only supports a single data sink"));
        IDataSink store = (IDataSink)dataStore[0];
        
        synchronized(lock) {
            // Clears any earlier cancel so it cannot abort this new run, and records the current
            // thread so cancel can interrupt it.
            canceled = false;
            running = Thread.currentThread();
            updating = true;
            
            if(progress == null)
                progress = Progress.IGNORE;
            
            // A null list means some channel's current.date was missing or unreadable; nothing is
            // imported in that case.
            List<FileListEntry> files = listFilesRequired(channels);
            boolean ret = false;
            if(files == null)
                progress.reportError(new FileNotFoundException("Could not get current date"));
            else
                ret = syncFileList(progress, store, files, channels);
            
            updating = false;
            running = null;
            return(ret);
        }
    }
    
    /**
     * Builds the list newest first. A null input means the default channel only, with no directory
     * prefix. A channel with no last-update date gets its single batch file for the current date;
     * otherwise the code walks back day by day from the current date to the last update, choosing
     * daily, 5-day or 30-day roll-up files.
     */
    private List<FileListEntry> listFilesRequired(Collection<String> in) {
        // A one-element list holding null stands for the default channel, so the loop below runs
        // once with an empty prefix.
        Collection<String> channels = (in == null) ? Collections.singletonList((String)null) : in;
        
        List<FileListEntry> retVal = new ArrayList<FileListEntry>();
        
        for(String channel : channels) {
            String prefix = (channel == null) ? "" : channel + File.separatorChar;
            File currentFile = fileManager.getFile(prefix + CURRENT_DATE);
            // If any channel lacks a readable current.date, everything gathered so far is dropped
            // and sync reports an error.
            if(currentFile == null) {
                retVal = null;
                break;
            }
            Date current = dateFromFile(currentFile);
            // The date file is deleted as soon as it has been read, whether or not it parsed.
            currentFile.delete();
            if(current == null) {
                retVal = null;
                break;
            }
            
            // Falls back to the root lastupdated.date when the channel has none; null from both
            // means a first-time import.
            Date lastUpdated = getLastUpdate(channel);
            if(lastUpdated == null) {
                // First time update
                String fnameTemplate = String.format("%s%s%s%%s.json%%s",
                        prefix,
                        BATCH,
                        REPO_DATE_FORMAT.format(current));
                
                int len = getLengthFromMetadata(String.format(fnameTemplate, ".metadata", ""), SECONDS_IN_DAY*60);
                if(len > 0)
                    retVal.add(new FileListEntry(channel, String.format(fnameTemplate, "", ".gz"), current, len));
            } else {
                // Update
                long startMillis = lastUpdated.getTime();
                long curMillis = current.getTime();
                // Each file is named by the last day it covers and spans addAmt back from it. For
                // example, with the last update on day 100 and the current date on day 122 (days
                // since the epoch), days 122 and 121 get daily files. Then 5-day files dated 120,
                // 115, 110 and 105 follow, and the walk stops on reaching 100.
                while(curMillis > startMillis) {
                    long curDay = curMillis / MILLISECONDS_IN_DAY;
                    long addAmt;
                    String suffix = "";
                    // A roll-up is chosen only when the day number is divisible by 30 (or 5) and
                    // at least that many days remain. This keeps the walk from stepping past the
                    // last update.
                    if((curDay % 30 == 0) && curMillis - startMillis >= MILLISECONDS_IN_DAY * 30) {
                        suffix = ".30";
                        addAmt = MILLISECONDS_IN_DAY * 30;
                    } else if((curDay % 5 == 0) && curMillis - startMillis >= MILLISECONDS_IN_DAY * 5) {
                        suffix = ".5";
                        addAmt = MILLISECONDS_IN_DAY * 5;
                    } else {
                        addAmt = MILLISECONDS_IN_DAY;
                    }
                    Date curDate = new Date(curMillis);
                    String fnameTemplate = String.format("%s%s%s%s%%s.json%%s",
                            prefix,
                            UPDATE,
                            REPO_DATE_FORMAT.format(curDate),
                            suffix);
    
                    // Without metadata, the size weight is the span in seconds: 86,400 for a daily
                    // file, 432,000 for a 5-day file and 2,592,000 for a 30-day file.
                    int len = getLengthFromMetadata(String.format(fnameTemplate, ".metadata", ""), (int)(addAmt/1000));
                    if(len > 0)
                        retVal.add(new FileListEntry(channel, String.format(fnameTemplate, "", ".gz"), curDate, len));
                    
                    curMillis -= addAmt;
                }
            }
        }
        return(retVal);
    }
    
    /**
     * Stores the date text in the channel's own directory, or in the files directory for the
     * default channel, creating the directory if needed. Write errors are ignored, so the date
     * simply does not advance.
     */
    private void setLastUpdated(String channel, String date) {
        Writer out = null;
        try {
            File dir;
            if(channel == null)
                dir = filesDir;
            else
                dir = new File(filesDir, channel);
            dir.mkdirs();
            out = new FileWriter(new File(dir, LAST_UPDATED));
            out.write(date);
        } catch(IOException e) {
        } finally {
            try {out.close();} catch (Exception e) {}
        }
    }
    
    private File getLastUpdateFile(String channel) {
        File dir;
        if(channel == null)
            dir = filesDir;
        else
            dir = new File(filesDir, channel);
        
        return(new File(dir, LAST_UPDATED));
    }
    
    /**
     * For a channel that has never stored its own date, returns the date from the root file.
     * Returns null when neither file exists or parses.
     */
    public Date getLastUpdate(String channel) {
        File lastUpdatePath = getLastUpdateFile(channel);
        if(!lastUpdatePath.exists())
            lastUpdatePath = getLastUpdateFile(null);
        return(dateFromFile(lastUpdatePath));
    }
    
    /**
     * Returns whether the import completed. A single file skips partial progress and sorting.
     * Several files are summed for partial progress, sorted oldest first and imported one by one,
     * with the date recorded after each success so an interrupted run resumes after the last
     * completed file. An empty list reports end(false, null) but still returns true.
     */
    private boolean syncFileList(Progress progress, IDataSink store, List<FileListEntry> fileList, Collection<String> channels) {
        boolean running = true;
        int numFiles = fileList.size();
        if(numFiles == 1) {
            FileListEntry entry = fileList.get(0);
            File importFile = fileManager.getFile(entry.filename);
            if(importFile != null) {
                running = syncFile(progress, store, importFile, entry.channel);
                if(running) {
                    importFile.delete();
                    // Update the last updated date
                    setLastUpdated(entry.channel, entry.dateString());
                }
            } else {
                running = false;
                progress.reportError(new FileNotFoundException());
            }
        } else if(numFiles > 0) {
            int totalSize = 0;
            for(FileListEntry fe : fileList)
                totalSize += fe.size;
    
            // The list was built newest first, so it is reversed into date order here. This lets
            // lastupdated.date only move forward as each file completes.
            Collections.sort(fileList, this);
            
            progress.beginPartial(totalSize);

            for(int i = 0; i < numFiles && running; i++) {
                FileListEntry fe = fileList.get(i);
                progress.newPart(fe.size);
                File importFile = fileManager.getFile(fe.filename);
                // Starts at most one preload at a time, fetching the next file while this one
                // imports. Because background is cleared by the runnable itself, a new preload
                // starts on a later iteration only after the previous one has finished.
                if(background == null && i + 1 < numFiles) {
                    background = new Thread(new PreloadRunnable(fileList.get(i + 1).filename));
                    background.setPriority(Thread.MAX_PRIORITY);
                    background.start();
                }
                if(importFile != null) {
                    // Delete any other old files in the batch directory
                    {
                        File batchDir = importFile.getParentFile();
                        // Only for files in a batch directory (a full first-time import), every
                        // other file beside the one being imported is removed. The parent path has
                        // no trailing separator, so it is compared with the bare word.
                        if(batchDir.getPath().endsWith("batch")) {
                            for(File f : batchDir.listFiles()) {
                                if(!f.equals(importFile))
                                    f.delete();
                            }
                        }
                    }
                    
                    // &= keeps the result false once any file fails.
                    running &= syncFile(progress, store, importFile, fe.channel);
                    importFile.delete();
                    System.gc();
                } else
                    running = false;
                // Thread.interrupted also clears the interrupt flag. A canceled or interrupted
                // file is never recorded as done, so a later sync requests it again.
                if(canceled || Thread.interrupted())
                    running = false;
                else if(running)
                    setLastUpdated(fe.channel, fe.dateString());
            }
            progress.endPartial(running, channels);
        } else {
            running = true;
            progress.end(false, null);
        }
        return(running);
    }
    
    /**
     * Streams one gzipped JSON array into the store and returns true only if it reached the end
     * without cancel or error. Deletion markers remove the id from the store, and for file types
     * also remove the stored contents. Other bottles are buffered 25 at a time; file types also
     * start an async fetch of their contents.
     */
    private boolean syncFile(Progress progress, IDataSink store, File importFile, String channel) {
        boolean retVal = false;
        JSONArrayStream jsonArray = null;
        FileInputStream fileStream = null;
        try {
            fileStream = new FileInputStream(importFile);
            jsonArray = new JSONArrayStream(new BufferedInputStream(new GZIPInputStream(fileStream), 4096));
            int fileSize = (int)importFile.length();
            progress.begin(fileSize);
            Bottle[] insertElements = new Bottle[BUFFER_SIZE];
            // Arrays.asList is backed by the array, so filling insertElements updates insertList
            // in place. The same list object is passed to putAll for every batch, and its entries
            // are overwritten by the next batch.
            List<Bottle> insertList = Arrays.asList(insertElements);
            int itemsToInsert = 0;
            while((!canceled) && jsonArray.hasNext()) {
                Bottle b = new Bottle(jsonArray.next());
                if(b.shouldDelete()) {
                    if(!ignoreFiles && catalogue.isFileType(b.getType())) {
                        b = catalogue.taste(b);
                        if(b instanceof au.com.bravarel.cellar.types.File)
                            bottleManager.deleteFile((au.com.bravarel.cellar.types.File)b, channel);
                    }
                    store.remove(b.getId());
                    continue;
                }
                if(!ignoreFiles && catalogue.isFileType(b.getType())) {
                    b = catalogue.taste(b);
                    if(b instanceof au.com.bravarel.cellar.types.File)
                        bottleManager.fetchAsync((au.com.bravarel.cellar.types.File)b, channel);
                }
                
                insertElements[itemsToInsert] = b;
                itemsToInsert++;
                if(itemsToInsert == BUFFER_SIZE) {
                    store.putAll(insertList);
                    itemsToInsert = 0;
                    System.gc();
                    ConnectionManager.getInstance().waitForEmpty();
                    // Progress counts compressed bytes consumed, estimated from what the file
                    // stream still has available. For a 1,000,000-byte file with 400,000
                    // available, it reports 600,000.
                    progress.reportProgress(fileSize - fileStream.available());
                }
                // An interruption seen by the JSON stream is folded into canceled, which ends this
                // loop and, through the caller's check, the whole sync.
                this.canceled |= jsonArray.wasInterrupted;
            }
            // subList keeps stale entries from the previous full batch out of the final write. For
            // example, 53 items give two writes of 25 and then one of 3. The remainder is written
            // even after a cancel.
            if(itemsToInsert > 0)
                store.putAll(insertList.subList(0, itemsToInsert));
            if(!canceled) {
                retVal = true;
                progress.end(retVal, channel);
            }
        } catch(Exception e) {
            progress.reportError(e);
            retVal = false;
        } finally {
            // The raw file stream is closed directly only when the JSON stream was never created.
            if(jsonArray != null)
                try {jsonArray.close();} catch (Exception e) {}
            else if(fileStream != null)
                try {fileStream.close();} catch (Exception e) {}
        }
        return(retVal);
    }
    
    /**
     * Removes every bottle id the bottle manager reports for the channel and deletes the channel's
     * lastupdated.date. A later sync of that channel then uses the root date or, if there is none,
     * a full batch import.
     */
    public void removeChannel(String channel, IDataSink store) {
        Set<String> ids = bottleManager.deleteChannel(channel);
        File lastUpdateFile = getLastUpdateFile(channel);
        lastUpdateFile.delete();
        if(ids != null && store != null) {
            for(String id : ids)
                store.remove(id);
        }
    }
    
    @Override
    public boolean hasSynced() {
        boolean retVal = true;
        File lastUpdated = new File(filesDir, LAST_UPDATED);
        if(!lastUpdated.exists()) {
            for(File f : filesDir.listFiles()) {
                if(f.isDirectory()) {
                    File sublast = new File(f, LAST_UPDATED);
                    if(sublast.exists())
                        return(retVal);
                }
            }
            retVal = false;
        }
        
        return(retVal);
    }
    
    /**
     * Reads document_download_size in bytes and returns it in KiB, with a minimum of 1. For
     * example, 3,500,000 gives 3417, and 500 gives 0, which is raised to 1. The metadata file is
     * deleted only after a successful read; a missing file, missing key or wrong type returns
     * dfltSize.
     */
    private int getLengthFromMetadata(String fileName, int dfltSize) {
        int retVal = dfltSize;
        File f = fileManager.getFile(fileName);
        if(f != null) {
            Reader in = null;
            try {
                in = new FileReader(f);
                JSONObject obj = (JSONObject)JSONValue.parse(in);
                retVal = (int)((Long)obj.get("document_download_size")/1024);
                retVal = Math.max(retVal, 1);
                f.delete();
            } catch(Exception e) {
                e.printStackTrace();
                retVal = dfltSize;
            } finally {
                if(in != null)
                    try {
                        in.close();
                    } catch(Exception e) {
                    }
            }
        }
        
        return(retVal);
    }
    
    /**
     * Returns the latest date among the root file and every channel directory's file, or null if
     * none can be found.
     */
    public Date getLastUpdate() {
        Date retVal = null;
        File lastUpdated = new File(filesDir, LAST_UPDATED);
        if(lastUpdated.exists())
            retVal = dateFromFile(lastUpdated);
        
        for(File f : filesDir.listFiles()) {
            if(f.isDirectory()) {
                File sublast = new File(f, LAST_UPDATED);
                if(sublast.exists()) {
                    Date tstDate = dateFromFile(sublast);
                    if(retVal == null || retVal.before(tstDate))
                        retVal = tstDate;
                }
            }
        }
        
        return(retVal);
    }
    
    /**
     * Parses only the first line. Any failure, including a missing file, yields null, which
     * callers treat as never updated or as no current date.
     */
    private Date dateFromFile(File lastUpdated) {
        Date lastDate = null;
        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader(lastUpdated));
            String line = in.readLine();
            lastDate = REPO_DATE_FORMAT.parse(line);
        } catch (Exception e) {
        } finally {
            if(in != null)
                try {
                    in.close();
                } catch(IOException e) {
                }
        }
        return(lastDate);
    }

    @Override
    public boolean cancel() {
        fileManager.close();
        boolean retVal;
        if(canceled)
            retVal = false;
        else {         
            if(running != null) {
                running.interrupt();
                canceled = true;
            }
            if(background != null) {
                background.interrupt();
                canceled = true;
            }
            retVal = canceled;
        }
        return(retVal);
    }
    
    @Override
    public boolean isUpdating() {
        return updating;
    }
    
    /**
     * Fetches a file ahead of time and discards the result; the import loop later asks for the
     * same name again.
     */
    private class PreloadRunnable implements Runnable {
        private final String fileName;
        
        public PreloadRunnable(String fileName) {
            this.fileName = fileName;
        }
        
        @Override
        public void run() {
            fileManager.getFile(fileName);
            background = null;
        }
    }

    @Override
    public int compare(FileListEntry first, FileListEntry second) {
        return(first.dateSeconds - second.dateSeconds);
    }
}
