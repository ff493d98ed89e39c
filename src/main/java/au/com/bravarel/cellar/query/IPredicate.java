/*
 * Common contract of every query node: render as SQL text or as JSON, keyed by these names.
 */
package au.com.bravarel.cellar.query;

public interface IPredicate {
	
	public static final String COLUMN_NAME = "column_name";
	public static final String OPERATOR = "operator";
	public static final String VALUE = "value";
	
	public String toSQL();
	public Object toJSON();
	
}
