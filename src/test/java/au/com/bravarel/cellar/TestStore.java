package au.com.bravarel.cellar;

import au.com.bravarel.cellar.data.IDataSource;
import au.com.bravarel.cellar.data.sqlite.SQLiteDataSource;
import au.com.bravarel.cellar.data.sqlite.Schema;
import au.com.bravarel.cellar.query.IPredicate;
import au.com.bravarel.cellar.types.Bottle;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

import org.robolectric.RuntimeEnvironment;

/** Test helpers: the SQLite store built from the test schema, and documents written with ' for ". */
public final class TestStore {
	public static final List<String> NOTES = Arrays.asList("Note", "Tip");

	public static SQLiteDataSource open() throws Exception {
		return new SQLiteDataSource(RuntimeEnvironment.getApplication(), new Schema(1, TestStore.class.getResourceAsStream("schema.xml")));
	}

	public static Bottle doc(String json) {
		return new Bottle(json.replace('\'', '"'));
	}

	/** Sorted ids, or null when the search failed. */
	public static String ids(Collection<? extends Bottle> found) {
		if (found == null) return null;
		TreeSet<String> ids = new TreeSet<String>();
		for (Bottle b : found) ids.add(b.getId());
		return ids.toString();
	}

	public static String find(IDataSource source, IPredicate query) {
		return ids(source.find(NOTES, query));
	}
}
