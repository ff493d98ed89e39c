/*
 * A data source that can also be written to, can report bottles modified since a date on a
 * channel, and can reconcile remote documents.
 */
package au.com.bravarel.cellar.data;

import au.com.bravarel.cellar.types.Bottle;

import java.util.Collection;
import java.util.Date;

public interface IMutableDataSource extends IDataSink, IDataSource {

	Collection<Bottle> getModified(Date modifiedSince, String channel);

	void resolveSynchronized(Collection<Bottle> remoteDocuments, String channel);

}
