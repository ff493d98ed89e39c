/*
 * Exercises the query predicates against a SQLite store of three documents. They are tested both
 * as Java objects and after a round trip through their JSON form and PredicateParser. It then
 * checks that malformed JSON predicates are refused and that SummaryList keeps one entry per
 * document id.
 */
package au.com.bravarel.cellar.query;

import static au.com.bravarel.cellar.TestStore.doc;
import static au.com.bravarel.cellar.TestStore.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import au.com.bravarel.cellar.SummaryList;
import au.com.bravarel.cellar.TestStore;
import au.com.bravarel.cellar.data.sqlite.SQLiteDataSource;
import au.com.bravarel.cellar.types.Bottle;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.simple.JSONValue;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FindTest {

	@Test
	public void findsDocumentsAndSummariesWithPredicates() throws Exception {
		SQLiteDataSource db = TestStore.open();
		// Seconds, the same unit as the 'when' values now - 30 and now - 90.
		long now = System.currentTimeMillis() / 1000;
		db.putAll(Arrays.asList(doc("{'docid':'Note|1','type':'Note','name':'Red one','score':5,'tags':['a','b'],'when':" + (now - 30) + "}"),
				doc("{'docid':'Note|2','type':'Note','name':'Blue','score':7,'tags':['c'],'when':" + (now - 90) + "}"),
				doc("{'docid':'Tip|3','type':'Tip','name':'Red two'}")));
		// "red" finds "Red one" and "Red two", so the match here ignores case and accepts a part
		// of the name.
		assertEquals("[Note|1, Tip|3]", find(db, new Like("name", "red")));
		// Score 7 passes both tests, score 5 fails NotEqualTo, and Tip|3 has no score at all.
		assertEquals("[Note|2]", find(db, new And(new Comparison.GreaterThan("score", 4), new Comparison.NotEqualTo("score", 5))));
		// Note|1 comes from score <= 5 and Tip|3 from the id list; Note|2, with 7, matches neither
		// side.
		assertEquals("[Note|1, Tip|3]", find(db, new Or(new Comparison.LessThanOrEqualTo("score", 5), new In("docid", Arrays.asList("Tip|3")))));
		assertEquals("[Note|1]", find(db, new Contains("tags", "b")));
		// One shared element is enough: "b" is in Note|1's tags, while "z" is in no document's
		// tags.
		assertEquals("[Note|1]", find(db, new Intersects("tags", Arrays.asList("b", "z"))));
		assertEquals("[Tip|3]", TestStore.ids(db.find(Collections.singleton("Tip"), new Tautology())));
		// through JSON as the backend speaks it, with the moving time "now less 60 s"
		VariableValue lately = new VariableValue("now");
		// With the cut at now - 60, Note|1 at now - 30 passes and Note|2 at now - 90 does not.
		lately.setMinus(60);
		String json = JSONValue.toJSONString(new And(new Comparison.GreaterThanOrEqualTo("score", 5), new Comparison.GreaterThan("when", lately)).toJSON());
		assertEquals("[Note|1]", find(db, PredicateParser.parse((List<?>) JSONValue.parse(json))));
		SummaryList summaries = new SummaryList();
		assertEquals(true, db.find(TestStore.NOTES, new Comparison.GreaterThanOrEqualTo("score", 5), summaries));
		summaries.sortByName();
		assertEquals("[Blue, Red one]", summaries.toString());
	}

	@Test
	public void badPredicatesAreRefused() {
		for (String json : new String[] { "[{'column_name':'a','operator':'__eq__'}]", "[{'operator':'__or__','value':[{'operator':'__eq__'}]}]", "[7]" }) {
			try {
				// The strings use single quotes; JSON needs double quotes, so they are swapped
				// before parsing.
				PredicateParser.parse((List<?>) JSONValue.parse(json.replace('\'', '"')));
				fail(json);
			} catch (ParseException e) {
				// expected
			}
		}
	}

	@Test
	public void summaryListsKeepOneSummaryPerId() {
		Bottle.Summary again = new Bottle.Summary("Note|1", "Again", "Note");
		SummaryList summaries = new SummaryList(Collections.singletonList(new Bottle.Summary("Note|1", "One", "Note")));
		// An id already present is refused, so the first name, "One", survives every later add of
		// Note|1.
		assertFalse(summaries.add(again));
		summaries.addAll(Arrays.asList(again, new Bottle.Summary("Note|2", "Two", "Note")));
		summaries.addAll(0, Collections.singletonList(again));
		assertEquals("[One, Two]", summaries.toString());
	}
}
