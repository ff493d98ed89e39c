/*
 * Matches documents whose list-valued column holds a given item, looking it up through two tables
 * named after the column.
 */
package au.com.bravarel.cellar.query;

import org.json.simple.JSONObject;

public class Contains implements IPredicate {

	public static final String SQL = "IN";
	public static final String JSON = "__contains__";
	
	private final String columnName, value;
	
	public Contains(final String columnName, final String value) {
		super();
		this.columnName = columnName;
		this.value = value;
	}
	
	@Override
	public String toSQL() {
		// For column tags and value red this gives docid IN (SELECT id FROM "tags_link" WHERE
		// list_id IN (SELECT list_id FROM "tags_list" WHERE item_value = 'red')), with single
		// quotes in the value doubled.
		return String.format("%s %s (SELECT id FROM %s WHERE list_id IN (SELECT list_id FROM %s WHERE item_value = '%s'))", "docid", SQL, quoteIdentifier(columnName + "_link"), quoteIdentifier(columnName + "_list"), String.valueOf(value).replace("'", "''"));
	}
	
	private static String quoteIdentifier(final String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}
	
	@Override
	public JSONObject toJSON() {
		final JSONObject json = new JSONObject();
		json.put(COLUMN_NAME, columnName);
		json.put(OPERATOR, JSON);
		json.put(VALUE, VariableValue.objectToJSONSafeValue(value));
		return json;
	}
	
}
