package au.com.bravarel.cellar;

import static au.com.bravarel.cellar.TestStore.doc;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import au.com.bravarel.cellar.data.sqlite.SQLiteDataSource;
import au.com.bravarel.cellar.types.Bottle;
import au.com.bravarel.cellar.types.EnvironmentConfiguration;
import au.com.bravarel.cellar.types.Image;
import au.com.bravarel.cellar.types.MutableBottle;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

	@Test
	public void tastesStoredDocumentsIntoTheirTypes() throws Exception {
		SQLiteDataSource db = TestStore.open();
		db.putAll(Arrays.asList(doc("{'docid':'EnvironmentConfiguration|Configuration','type':'EnvironmentConfiguration','appconf':{'mode':'x'}}"),
				doc("{'docid':'Image|1','type':'Image','length':3}"), doc("{'docid':'Tip|1','type':'Tip'}")));
		Catalogue catalogue = new Catalogue();
		List<Bottle> got = catalogue.tasteAll(db.getAll(Arrays.asList(EnvironmentConfiguration.ID, "Image|1", "Tip|1", "Tip|9")));
		assertEquals("x", ((EnvironmentConfiguration) got.get(0)).getConfig("mode"));
		assertEquals(326, ((Image) got.get(1)).getSourceDensity());
		assertEquals(Bottle.class, got.get(2).getClass());
		assertNull(got.get(3));
		assertEquals(Collections.singletonList(got.get(1)), catalogue.tasteAll(Image.class, got));
		assertTrue(catalogue.isFileType("Image"));
	}

	@Test
	public void createsALocalDocumentAndDeletesIt() throws Exception {
		SQLiteDataSource db = TestStore.open();
		MutableBottle mine = new MutableBottle("Note");
		mine.put("name", "Mine");
		assertTrue(mine.isNew());
		assertTrue(mine.getId().startsWith("Note|.local."));
		db.put(mine);
		assertEquals("Mine", db.get(mine.getId()).getName());
		mine.delete();
		db.put(mine);
		// hidden at once, but kept for the next sync to send
		assertNull(db.get(mine.getId()));
		assertEquals(Collections.singletonList(mine), db.getModified(null, null));
		db.resolveSynchronized(Collections.singletonList(doc("{'docid':'" + mine.getId() + "','type':'Note','deleted':true}")), null);
		assertTrue(db.getModified(null, null).isEmpty());
	}

	@Test
	public void datesKeepTheirSecondsAndADocumentHashesByItsId() {
		assertEquals(1700000001000L, doc("{'docid':'Note|1','type':'Note','mtime':1700000001}").getLastModification().getTime());
		MutableBottle note = new MutableBottle("Note");
		note.setDate("when", new Date(1700000001234L));
		assertEquals(1700000001234L, note.getDate("when").getTime());
		// two copies of one document, one of them changed
		assertEquals(1, new HashSet<Bottle>(Arrays.asList(doc("{'docid':'Note|1','type':'Note','name':'a'}"), doc("{'docid':'Note|1','type':'Note','name':'b'}"))).size());
	}
}
