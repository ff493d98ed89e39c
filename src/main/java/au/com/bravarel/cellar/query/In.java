/*
 * Tests a column against a fixed set of values, rendered as an SQL IN list or as a JSON map whose
 * value is the collection.
 */
package au.com.bravarel.cellar.query;

import java.util.Collection;

import org.json.simple.JSONObject;

public class In implements IPredicate {

	public static final String SQL = "IN";
	public static final String JSON = "__in__";
	
	private final String columnName;
	private final Collection<?> values;
	
	public In(final String columnName, final Collection<?> values) {
		super();
		this.columnName = columnName;
		this.values = values;
	}
	
	@Override
	public String toSQL() {
		final StringBuilder sb = new StringBuilder(String.format("%s %s (", quoteIdentifier(columnName), SQL));
		// Every value becomes a quoted string with single quotes doubled, numbers included: [1,
		// "x"] on column c gives "c" IN ('1','x').
		for (Object o : values) sb.append(String.format("'%s',", o.toString().replace("'", "''")));
		// Only the trailing comma is removed, so an empty collection yields "c" IN ().
		if (values.size() > 0) sb.deleteCharAt(sb.lastIndexOf(","));
		sb.append(')');
		return sb.toString();
	}
	
	private static String quoteIdentifier(final String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	@Override
	public JSONObject toJSON() {
		final JSONObject json = new JSONObject();
		json.put(COLUMN_NAME, columnName);
		json.put(OPERATOR, JSON);
		json.put(VALUE, VariableValue.objectToJSONSafeValue(values));
		return json;
	}

}
