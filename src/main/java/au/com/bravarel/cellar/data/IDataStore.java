package au.com.bravarel.cellar.data;

/**
 * Lifecycle shared by sources and sinks: availability checks and closing.
 */
public interface IDataStore {
	
	/**
	 * Updates and reports the availability of this data store.
	 * @return true if the data store is available
	 */
	boolean updateAvailability();

	void close();
    
}
