/*
 * Immutable record of one update file to import: its channel (null for the default one), relative
 * path, date and a size weight used for progress. dateSeconds caches the date in whole epoch
 * seconds so entries can be ordered by day.
 */
package au.com.bravarel.cellar.sync;

import java.util.Date;

public class FileListEntry {
    public final String channel;
    public final String filename;
    public final Date date;
    public final int dateSeconds;
    public final int size;
    
    public FileListEntry(String channel, String filename, Date date, int size) {
        this.channel = channel;
        this.filename = filename;
        this.date = date;
        this.dateSeconds = (int)(date.getTime() / 1000);
        this.size = size;
    }
    
    /**
     * Formats the date as UTC yyyy-MM-dd through the shared formatter; this is the same text later
     * written to lastupdated.date.
     */
    public String dateString() {
        return FileRepository.REPO_DATE_FORMAT.format(date);
    }
    
    @Override
    public String toString() {
        return(String.format("[Channel: %s, Filename: %s, Date: %s, Size: %d]",
                channel == null ? "<null>" : channel,
                filename, dateString(), size));
    }
}
