/*
 * Contract for sources that fill data stores: a full or per-channel sync with progress reporting,
 * plus status and cancellation.
 */
package au.com.bravarel.cellar.sync;

import au.com.bravarel.cellar.data.IDataStore;

import java.util.Collection;

public interface IRepository {
    public boolean sync(Progress progress, IDataStore... sink);
    public boolean sync(Collection<String> channelIds, Progress progress, IDataStore... sink);
    public boolean hasSynced();
    public boolean isUpdating();
    public boolean cancel();
}
