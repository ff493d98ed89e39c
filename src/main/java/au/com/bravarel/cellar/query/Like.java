/*
 * Substring match on a column, with the value wrapped in % wildcards once, at construction.
 */
package au.com.bravarel.cellar.query;

import org.json.simple.JSONObject;

public class Like implements IPredicate {

	public static final String SQL = "LIKE";
	public static final String JSON = "__ilike__";
	
	private final String columnName;
	private final String value;
	
	public Like(final String columnName, final String value) {
		super();
		this.columnName = columnName;
		// "abc" is stored as "%abc%", so toSQL gives "col" LIKE '%abc%' with single quotes
		// doubled.
		this.value = String.format("%%%s%%", value);
	}
	
	@Override
	public String toSQL() {
		return String.format("%s %s '%s'", quoteIdentifier(columnName), SQL, value.replace("'", "''"));
	}
	
	private static String quoteIdentifier(final String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	@Override
	public JSONObject toJSON() {
		final JSONObject json = new JSONObject();
		json.put(COLUMN_NAME, columnName);
		json.put(OPERATOR, JSON);
		// The JSON value is the stored, already-wrapped text, as a String.
		json.put(VALUE, String.format("%s", VariableValue.objectToJSONSafeValue(value)));
		return json;
	}
	
}
