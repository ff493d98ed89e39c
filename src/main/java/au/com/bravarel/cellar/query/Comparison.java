/*
 * Renders one column-versus-value test as SQL text or as a JSON map, with each nested subclass
 * fixing only its SQL and JSON operator codes. The base toSQL picks a numeric or quoted-text form
 * from the value's runtime type, and EqualTo and NotEqualTo first turn a null value into IS NULL
 * or IS NOT NULL. toJSON writes the three IPredicate keys, which PredicateParser.parse reads back
 * into the same subclass.
 */
package au.com.bravarel.cellar.query;

import org.json.simple.JSONObject;

public abstract class Comparison implements IPredicate {

	protected final String columnName;
	protected final String sqlOperator;
	protected final String jsonOperator;
	protected final Object value;
	
	public Comparison(final String columnName, final String sqlOperator, final String jsonOperator, final Object value) {
		super();
		this.columnName = columnName;
		this.sqlOperator = sqlOperator;
		this.jsonOperator = jsonOperator;
		this.value = value;
	}
	
	@Override
	public String toSQL() {
		// Number values are compared unquoted against the cast column: GreaterThan("age", 5) gives
		// CAST("age" AS NUMERIC) > 5. The value must be non-null here, since getClass is called on
		// it.
		if (Number.class.isAssignableFrom(value.getClass())) {
			return String.format("CAST(%s AS NUMERIC) %s %s", quoteIdentifier(columnName), sqlOperator, value.toString()); // no single quotes!
		}
		else {
			// Anything else, including a VariableValue, goes through toString as a string literal
			// with single quotes doubled: EqualTo("name", "O'Neil") gives "name" = 'O''Neil'.
			return String.format("%s %s '%s'", quoteIdentifier(columnName), sqlOperator, value.toString().replace("'", "''"));
		}
	}
	
	/**
	 * Wraps a column name in double quotes and doubles any quote inside it, so a"b becomes "a""b".
	 */
	private static String quoteIdentifier(final String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}
	
	@Override
	public JSONObject toJSON() {
		final JSONObject json = new JSONObject();
		json.put(COLUMN_NAME, columnName);
		json.put(OPERATOR, jsonOperator);
		// A VariableValue is stored as its "@var" map, so the variable itself, not its current
		// result, is kept.
		json.put(VALUE, VariableValue.objectToJSONSafeValue(value));
		return json;
	}
	
	public static class GreaterThan extends Comparison {
		public static final String SQL = ">";
		public static final String JSON = "__gt__";
		public GreaterThan(final String columnName, final Object value) {
			super(columnName, SQL, JSON, value);
		}
	}
	
	public static class GreaterThanOrEqualTo extends Comparison {
		public static final String SQL = ">=";
		public static final String JSON = "__ge__";
		public GreaterThanOrEqualTo(final String columnName, final Object value) {
			super(columnName, SQL, JSON, value);
		}
	}
	
	public static class LessThan extends Comparison {
		public static final String SQL = "<";
		public static final String JSON = "__lt__";
		public LessThan(final String columnName, final Object value) {
			super(columnName, SQL, JSON, value);
		}
	}
	
	public static class LessThanOrEqualTo extends Comparison {
		public static final String SQL = "<=";
		public static final String JSON = "__le__";
		public LessThanOrEqualTo(final String columnName, final Object value) {
			super(columnName, SQL, JSON, value);
		}
	}
	
	// null value generates IS NULL comparison and ignores property value of object for that field
	public static class EqualTo extends Comparison {
		public static final String SQL = "=";
		public static final String JSON = "__eq__";
		public EqualTo(final String columnName, final Object value) {
			super(columnName, SQL, JSON, value);
		}
		@Override
		public String toSQL() {
			if (value == null) {
				return String.format("%s IS NULL", quoteIdentifier(columnName));
			}
			else {
				return super.toSQL();
			}
		}
	}
	
	// null value generates IS NOT NULL comparison and again ignores property value of object for that field
	public static class NotEqualTo extends Comparison {
		public static final String SQL = "!=";
		public static final String JSON = "__ne__";
		public NotEqualTo(final String columnName, final Object value) {
			super(columnName, SQL, JSON, value);
		}
		@Override
		public String toSQL() {
			if (value == null) {
				return String.format("%s IS NOT NULL", quoteIdentifier(columnName));
			}
			else {
				return super.toSQL();
			}
		}
	}
	
}
