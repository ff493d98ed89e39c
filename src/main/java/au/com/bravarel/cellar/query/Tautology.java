/*
 * Always-true predicate: SQL "(1)", JSON an empty list.
 */
package au.com.bravarel.cellar.query;

import java.util.Collections;

public class Tautology implements IPredicate {

	@Override
	public String toSQL() {
		return "(1)";
	}

	@Override
	public Object toJSON() {
		return Collections.emptyList();
	}

}
