package au.com.bravarel.cellar.data;

import au.com.bravarel.cellar.types.Bottle;

import java.util.Collection;
import java.util.Date;

/**
 * Write side of a store: put, remove and clear bottles, optionally with a local expiry.
 */
public interface IDataSink extends IDataStore {

	void put(Bottle b);

	/** Put with an expiry that relates to the local cache. */
	void put(Date localExpiry, Bottle b);

	void putAll(Collection<? extends Bottle> bs);

	void putAll(Date localExpiry, Collection<? extends Bottle> bs);

	void remove(String id);
    
	void clear();
	
	void setBottleValidator(BottleValidator validator);
}
