package au.com.bravarel.cellar.data;

import static au.com.bravarel.cellar.TestStore.doc;
import static au.com.bravarel.cellar.TestStore.ids;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import au.com.bravarel.cellar.TestStore;
import au.com.bravarel.cellar.data.CachingDataSource.SearchMode;
import au.com.bravarel.cellar.data.sqlite.SQLiteDataSource;
import au.com.bravarel.cellar.query.Tautology;
import au.com.bravarel.cellar.types.MutableBottle;

import java.util.Arrays;
import java.util.List;

import org.json.simple.JSONValue;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CachingDataSourceTest {

	@Test
	public void servesDocumentsFromTheLocalCacheInFrontOfAnotherSource() throws Exception {
		SQLiteDataSource local = TestStore.open();
		MemoryDataSource remote = new MemoryDataSource() {
			@Override public boolean isRemote() { return true; }
		};
		remote.putAll(Arrays.asList(doc("{'docid':'Note|1','type':'Note','name':'One'}"), doc("{'docid':'Note|2','type':'Note'}")));
		CachingDataSource cellar = new CachingDataSource(local, remote);
		cellar.setContinueInBackground(false);
		assertNull(cellar.get("Note|1", false));
		assertEquals("One", cellar.get("Note|1").getName());
		assertEquals("One", local.get("Note|1").getName());
		assertEquals("[Note|1]", ids(cellar.find(TestStore.NOTES, new Tautology(), SearchMode.LocalOnly)));
		assertNull(cellar.find(TestStore.NOTES, new Tautology(), SearchMode.RemoteOnly));
		assertEquals("[Note|1, Note|2]", ids(cellar.getAll(Arrays.asList("Note|1", "Note|2"))));
		assertEquals("[Note|1, Note|2]", ids(local.findAll("Note")));
	}

	@Test
	public void localChangesOfEverySourceGoOutAsJson() throws Exception {
		MemoryDataSource other = new MemoryDataSource();
		CachingDataSource cellar = new CachingDataSource(TestStore.open(), other);
		cellar.put(new MutableBottle("Note"));
		other.put(new MutableBottle("Tip"));
		List<?> sent = (List<?>) JSONValue.parse(JSONValue.toJSONString(cellar.getModified(null, null)));
		assertEquals(2, sent.size());
	}
}
