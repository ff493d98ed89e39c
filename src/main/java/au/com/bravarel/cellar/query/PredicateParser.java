/*
 * Rebuilds predicate trees from decoded JSON maps and lists. parse(Map) reads the column, operator
 * and value keys, turns a value map carrying "@var" into a VariableValue, and picks the predicate
 * class from the operator name; __and__ and __or__ recurse through parseList, which also accepts
 * ready-built predicates. parse(List) treats a top-level list as an implicit And.
 */
package au.com.bravarel.cellar.query;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PredicateParser {
	
	private static enum Operators {
		__eq__,
		__le__,
		__lt__,
		__ne__,
		__gt__,
		__ge__,
		__in__,
		__ilike__,
		__contains__,
		__intersects__,
		__and__,
		__or__,
	}
	
	public static IPredicate parse(final Map<?, ?> in) throws ParseException {
		final Object columnName = in.get(IPredicate.COLUMN_NAME);
		final Object op = in.get(IPredicate.OPERATOR);
		Object value = in.get(IPredicate.VALUE);
		// Mirrors VariableValue.objectToJSONSafeValue: {"@var": "now", "+": 60} becomes the
		// variable now plus 60, while a map without "@var" stays the raw value.
		if (value instanceof Map) {
			String varName = (String) ((Map) value).get("@var");
			if (varName != null) {
				VariableValue vv = new VariableValue(varName);
				// "+" and "-", as VariableValue writes them, must be numbers. Any other type throws
				// ClassCastException.
				Number plus = (Number) ((Map) value).get("+");
				if (plus != null) vv.setPlus(plus.intValue());
				Number minus = (Number) ((Map) value).get("-");
				if (minus != null) vv.setMinus(minus.intValue());
				value = vv;
			}
		}

		// The column name is not checked; __and__ and __or__ never read it, but every other
		// operator calls toString on it.
		if (op == null || value == null) throw new ParseException(String.format("Must have fields (%s, %s, %s), found (%s)", IPredicate.COLUMN_NAME, IPredicate.OPERATOR, IPredicate.VALUE, in.keySet().toString()), 0);
		// An unknown operator name makes valueOf throw IllegalArgumentException rather than
		// ParseException.
		Operators operator = Enum.valueOf(Operators.class, op.toString());
		IPredicate predicate = null;
		switch (operator) {
		case __eq__:
			predicate = new Comparison.EqualTo(columnName.toString(), value);
			break;
		case __le__:
			predicate = new Comparison.LessThanOrEqualTo(columnName.toString(), value);
			break;
		case __lt__:
			predicate = new Comparison.LessThan(columnName.toString(), value);
			break;
		case __ne__:
			predicate = new Comparison.NotEqualTo(columnName.toString(), value);
			break;
		case __gt__:
			predicate = new Comparison.GreaterThan(columnName.toString(), value);
			break;
		case __ge__:
			predicate = new Comparison.GreaterThanOrEqualTo(columnName.toString(), value);
			break;
		case __in__:
			// __in__, __intersects__, __and__ and __or__ need a list value, and any other type
			// fails this cast.
			predicate = new In(columnName.toString(), (List<?>) value);
			break;
		case __ilike__:
			predicate = new Like(columnName.toString(), value.toString());
			break;
		case __contains__:
			predicate = new Contains(columnName.toString(), value.toString());
			break;
		case __intersects__:
			predicate = new Intersects(columnName.toString(), (List<?>) value);
			break;
		case __and__:
			predicate = new And(parseList((List<?>) value));
			break;
		case __or__:
			predicate = new Or(parseList((List<?>) value));
			break;
		}
		return predicate;
	}
	
	public static IPredicate parse(final List<?> in) throws ParseException {
		// Tautology's empty-list JSON parses back to an empty And, whose SQL is also "(1)".
		return new And(parseList(in));
	}

	private static List<IPredicate> parseList(final List<?> in) throws ParseException {
		// recursive parsing is a go!
		final List<IPredicate> clauseList = new ArrayList<IPredicate>();
		for (final Object o : in) {
			if (o instanceof Map) {
				try {
					clauseList.add(parse((Map<?, ?>) o));
				}
				catch (Exception e) {
					// Any failure in a nested map, runtime exceptions included, becomes a
					// ParseException whose offset is the index of that element, the first equal
					// one.
					throw new ParseException(e.getMessage(), in.indexOf(o));
				}
			}
			else if (o instanceof IPredicate) {
				clauseList.add((IPredicate) o);
			}
			else {
				throw new ParseException(o.getClass().getSimpleName() + " is not a valid predicate or map", in.indexOf(o));
			}
		}
		return clauseList;
	}
	
}
