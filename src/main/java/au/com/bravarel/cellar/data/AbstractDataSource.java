/*
 * Gives data sources default behaviour built on a subclass's get(String). Bulk and existence
 * lookups call get once per id. The list form of find runs the summary-list find, then fetches the
 * matching bottles by id.
 */
package au.com.bravarel.cellar.data;

import au.com.bravarel.cellar.ISummaryList;
import au.com.bravarel.cellar.SummaryList;
import au.com.bravarel.cellar.query.IPredicate;
import au.com.bravarel.cellar.query.Tautology;
import au.com.bravarel.cellar.types.Bottle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * An abstract base implementation of IDataSource with default methods.
 */
public abstract class AbstractDataSource implements IDataSource {

	@Override public boolean updateAvailability() {
		return true;
	}

	@Override public List<Bottle> getAll(Collection<String> ids) {
		List<Bottle> outList = new ArrayList<Bottle>(ids.size());
		for (String id : ids) {
			// Entries stay in id order, and whatever get returns is added, null included.
			outList.add(get(id));
		}
		return outList;
	}

	@Override public boolean containsId(String id) {
		boolean found = false;
		try {
			// Any exception from get counts as not found.
			found = get(id) != null;
		} catch (Exception e) {}
		return found;
	}

	@Override public boolean find(Collection<String> types, IPredicate query, ISummaryList<?> outList) {
		return false;
	}


	@Override public List<Bottle> findAll(String type) {
		return find(Collections.singleton(type), new Tautology());
	}

	@Override public List<Bottle> find(Collection<String> types, IPredicate query) {
		SummaryList list = new SummaryList();
		// Null rather than an empty list means the search failed, and the default summary find
		// always reports failure.
		return find(types, query, list) ? getAll(list.getAllIds()) : null;
	}

	@Override public void close() {}
	
	@Override public boolean isRemote() { return false; }
}
