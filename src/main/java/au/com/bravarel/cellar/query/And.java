/*
 * Combines child predicates with AND while itself being an ArrayList, so children are added and
 * iterated with ordinary list calls. Its JSON is a flat array, the shape
 * PredicateParser.parse(List) turns back into an And.
 */
package au.com.bravarel.cellar.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.json.simple.JSONArray;

public class And extends ArrayList<IPredicate> implements IPredicate {

	public static final String JSON = "__and__";
	public static final String SQL = "AND";
	private static final long serialVersionUID = 1L;
	
	public And() {
		super();
	}
	
	public And(int capacity) {
		super(capacity);
	}
	
	public And(IPredicate... args) {
		super(Arrays.asList(args));
	}
	
	public And(Collection<? extends IPredicate> c) {
		super(c);
	}
	
	// returns at least one item
	@Override
	public String toSQL() {
		int size = size();
		String out;
		if (size == 0) out = "(1)";
		else if (size == 1) out = "(" + get(0).toSQL() + ")";
		else {
			// Children a and b give "(1 AND (a) AND (b))"; the always-true seed lets every child
			// take the same " AND (" prefix.
			StringBuilder sb = new StringBuilder("(1");
			for (IPredicate predicate : this) {
				sb.append(" AND (");
				sb.append(predicate.toSQL());
				sb.append(')');
			}
			sb.append(')');
			out = sb.toString();
		}
		return out;
	}
	
	@Override
	public JSONArray toJSON() {
		JSONArray json = new JSONArray();
		for (IPredicate predicate : this) {
			// A nested And is spliced into this array rather than nested, since a JSON array
			// already reads as AND.
			if (predicate instanceof And) {
				json.addAll(((And) predicate).toJSON());
			}
			else {
				json.add(predicate.toJSON());
			}
		}
		return json;
	}
	
}
