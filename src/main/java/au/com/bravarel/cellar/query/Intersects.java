package au.com.bravarel.cellar.query;

import java.util.Collection;
import java.util.List;

import org.json.simple.JSONObject;

/**
 * True when any of the document's rows in the column's link table points at a list holding one of
 * the given values.
 */
public class Intersects implements IPredicate {

	public static final String SQL = ">";
	public static final String JSON = "__intersects__";
	
	private final String columnName;
	private final Collection<?> values;
	
	public Intersects(final String columnName, final List<?> values) {
		super();
		this.columnName = columnName;
		this.values = values;
	}
	
	// returns all documents for which the keys in a particular column intersects with a given list of values
	@Override
	public String toSQL() {
		final StringBuilder sb = new StringBuilder(40);
		sb.append('(');
		// Builds ('v1','v2') with each ' doubled. The last comma is removed only if a value was
		// added, so an empty list gives ().
		for (Object o : values) sb.append(String.format("'%s',", o.toString().replace("'", "''")));
		if (values.size() > 0) sb.deleteCharAt(sb.lastIndexOf(","));
		sb.append(')');
		return String.format("(SELECT COUNT(id) FROM %s WHERE id = docid AND list_id IN (SELECT list_id FROM %s WHERE item_value IN %s)) %s 0", quoteIdentifier(columnName + "_link"), quoteIdentifier(columnName + "_list"), sb.toString(), SQL);
	}
	
	private static String quoteIdentifier(final String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	@Override
	public Object toJSON() {
		final JSONObject json = new JSONObject();
		json.put(COLUMN_NAME, columnName);
		json.put(OPERATOR, JSON);
		json.put(VALUE, VariableValue.objectToJSONSafeValue(values));
		return json;
	}

}
