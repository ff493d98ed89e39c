/*
 * Combines child predicates with OR while itself being an ArrayList, so children are added with
 * list calls. Unlike And, its JSON is a map holding operator __or__ and a value array of each
 * child's JSON, which PredicateParser parses back into an Or.
 */
package au.com.bravarel.cellar.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class Or extends ArrayList<IPredicate> implements IPredicate {

	public static final String SQL = "OR";
	public static final String JSON = "__or__";
	private static final long serialVersionUID = 1L;
	
	public Or() {
		super();
	}
	
	public Or(int capacity) {
		super(capacity);
	}
	
	public Or(IPredicate... args) {
		super(Arrays.asList(args));
	}
	
	public Or(Collection<? extends IPredicate> c) {
		super(c);
	}
	
	// returns at least one item
	@Override
	public String toSQL() {
		int size = size();
		final String out;
		// With no children the disjunction is the always-false "(0)".
		if (size == 0) out = "(0)";
		else if (size == 1) out = "(" + get(0).toSQL() + ")";
		else {
			// Children a and b give "(0 OR (a) OR (b))"; the always-false seed leaves the result
			// unchanged and lets every child share the " OR (" prefix.
			StringBuilder sb = new StringBuilder("(0");
			for (IPredicate predicate : this) {
				sb.append(" OR (");
				sb.append(predicate.toSQL());
				sb.append(')');
			}
			sb.append(')');
			out = sb.toString();
		}
		return out;
	}
	
	@Override
	public Object toJSON() {
		@SuppressWarnings("unchecked")
		final JSONArray predicates = new JSONArray();
		// Each child's JSON is nested as it is, with no flattening of nested Or nodes.
		for (IPredicate predicate : this) predicates.add(predicate.toJSON());
		final JSONObject json = new JSONObject();
		json.put(OPERATOR, JSON);
		json.put(VALUE, predicates);
		return json;
	}
	
}
