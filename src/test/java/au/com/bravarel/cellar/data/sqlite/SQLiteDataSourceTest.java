package au.com.bravarel.cellar.data.sqlite;

import static au.com.bravarel.cellar.TestStore.doc;
import static au.com.bravarel.cellar.TestStore.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import au.com.bravarel.cellar.TestStore;
import au.com.bravarel.cellar.query.And;
import au.com.bravarel.cellar.query.Comparison;
import au.com.bravarel.cellar.query.Contains;
import au.com.bravarel.cellar.query.Or;
import au.com.bravarel.cellar.types.Bottle;
import au.com.bravarel.cellar.types.MutableBottle;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SQLiteDataSourceTest {

	@Test
	public void storesDocumentsOfTheSchemaAndReadsThemBackById() throws Exception {
		SQLiteDataSource db = TestStore.open();
		// interleaved namespaces: written in one pass per namespace
		db.putAll(Arrays.asList(doc("{'docid':'Note|1','type':'Note','name':'One','score':5,'tags':['a','b']}"),
				doc("{'docid':'Image|1','type':'Image','length':3}"), doc("{'docid':'Tip|2','type':'Tip','name':'Two'}")));
		Bottle b = db.get("Note|1");
		assertEquals("One", b.getName());
		assertEquals(5, b.getInt("score"));
		assertEquals(Arrays.asList("a", "b"), b.getStringList("tags"));
		assertEquals("Two", db.get("Tip|2").getName());
		assertEquals(3, db.get("Image|1").getInt("length"));
		assertNull(db.get("Note|9"));
	}

	@Test
	public void rulesOfStoringAndMatching() throws Exception {
		SQLiteDataSource db = TestStore.open();
		db.putAll(Arrays.asList(doc("{'docid':'Note|1','type':'Note','name':'O\\u0027Neil','tags':['a']}"),
				doc("{'docid':'Note|2','type':'Note','score':10}"), doc("{'docid':'Note|3','type':'Note','score':9}")));
		// quotes in values, null as IS NULL, numbers compared as numbers, empty And/Or
		assertEquals("[Note|1]", find(db, new Comparison.EqualTo("name", "O'Neil")));
		assertEquals("[Note|1]", find(db, new Comparison.EqualTo("score", null)));
		assertEquals("[Note|2]", find(db, new Comparison.GreaterThan("score", 9)));
		assertEquals("[Note|1, Note|2, Note|3]", find(db, new And()));
		assertEquals("[]", find(db, new Or()));
		// putting a document again replaces its list entries
		db.put(doc("{'docid':'Note|1','type':'Note','tags':['c']}"));
		assertEquals("[]", find(db, new Contains("tags", "a")));
		assertEquals("[Note|1]", find(db, new Contains("tags", "c")));
		// an expiry in the document or in the local cache hides the row
		db.put(doc("{'docid':'Note|4','type':'Note','expiry':1000}"));
		db.put(new Date(System.currentTimeMillis() - 2000), doc("{'docid':'Note|5','type':'Note'}"));
		assertNull(db.get("Note|4"));
		assertNull(db.get("Note|5"));
	}

	@Test
	public void aChangeInTheSecondOfTheLastSyncIsStillModified() throws Exception {
		SQLiteDataSource db = TestStore.open();
		Date lastSync = new Date();
		db.put(new MutableBottle("Note"));
		assertEquals(1, db.getModified(lastSync, null).size());
	}
}
