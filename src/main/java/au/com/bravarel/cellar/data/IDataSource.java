package au.com.bravarel.cellar.data;

import au.com.bravarel.cellar.ISummaryList;
import au.com.bravarel.cellar.query.IPredicate;
import au.com.bravarel.cellar.types.Bottle;

import java.util.Collection;
import java.util.List;

/**
 * Read side of a store. isRemote lets callers skip remote stores when remote use is off.
 */
public interface IDataSource extends IDataStore {

	Bottle get(String id);

	boolean containsId(String id);

	List<Bottle> getAll(Collection<String> ids);

	/**
	 * Callers treat a null result as the source producing nothing.
	 */
	List<Bottle> find(Collection<String> types, IPredicate query);

	/**
	 * Search a dataset, placing summary objects in outList.
	 * 
	 * @param types
	 * @param query
	 * @param outList
	 * @return true if the search was successful.
	 */
	boolean find(Collection<String> types, IPredicate query, ISummaryList<?> outList);
    
	List<Bottle> findAll(String type);
	
	Collection<String> getTypes();
	
	boolean isRemote();
}
