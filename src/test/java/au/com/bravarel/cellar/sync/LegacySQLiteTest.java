/*
 * Builds a legacy SQLite file whose single documents table holds JSON text. It imports that file
 * through LegacySQLite into a fresh SQLiteDataSource, checks that only the 30 live notes arrive,
 * and checks that the source then counts as synced.
 */
package au.com.bravarel.cellar.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import au.com.bravarel.cellar.TestStore;
import au.com.bravarel.cellar.data.sqlite.SQLiteDataSource;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LegacySQLiteTest {

	@Test
	public void importsTheDocumentsOfALegacyFile() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// LegacySQLite gets only the file name, so the file is made where the context keeps its
		// databases.
		File file = context.getDatabasePath("old.sqlite");
		file.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
		old.execSQL("CREATE TABLE documents (content TEXT)");
		// 30 documents (more than one buffer of 25), one deletion record and one broken row
		for (int i = 0; i < 30; i++)
			old.execSQL("INSERT INTO documents VALUES (?)", new Object[] { "{\"docid\":\"Note|" + i + "\",\"type\":\"Note\"}" });
		old.execSQL("INSERT INTO documents VALUES ('{\"docid\":\"Note|x\",\"type\":\"Note\",\"deleted\":true}')");
		old.execSQL("INSERT INTO documents VALUES ('not json')");
		old.close();
		SQLiteDataSource db = TestStore.open();
		LegacySQLite legacy = new LegacySQLite(context, "old.sqlite");
		assertFalse(legacy.hasSynced());
		assertTrue(legacy.sync(null, db));
		// Of 32 rows, the deletion record and the row that is not JSON add nothing, which leaves
		// 30 notes.
		assertEquals(30, db.findAll("Note").size());
		assertEquals("Note|29", db.get("Note|29").getId());
		assertFalse(db.containsId("Note|x"));
		assertTrue(legacy.hasSynced());
	}
}
