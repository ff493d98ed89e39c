/*
 * Named variable with optional offsets, resolved to text when SQL is rendered and kept as a map in
 * JSON.
 */
package au.com.bravarel.cellar.query;

import java.util.HashMap;

public class VariableValue {
	
	private Integer minus;
	private Integer plus;
	private String name;
	
	public VariableValue(String name) {
		this.name = name;
	}
	
	public void setPlus(Integer num) {
		this.plus = num;
	}

	public void setMinus(Integer num) {
		this.minus = num;
	}
	
	@Override
	public String toString() {
		String out = "";
		// Only "now" resolves, to epoch seconds plus plus minus minus: a clock of 1000 with plus
		// 60 and minus 10 gives "1050". Any other name yields empty text.
		if ("now".equals(name)) {
			long now = (System.currentTimeMillis() / 1000);
			if (plus != null) {
				now += plus.intValue();
			}
			if (minus != null) {
				now -= minus.intValue();
			}
			out = Long.valueOf(now).toString();
		} else {
			out = "";
		}
		return out;
	}
	
	public static Object objectToJSONSafeValue(Object o) {
		if (o instanceof VariableValue) {
			VariableValue vv = (VariableValue) o;
			HashMap map = new HashMap<>();
			o = map;
			map.put("@var", vv.name);
			if (vv.plus != null) {
				map.put("+", vv.plus);
			}
			if (vv.minus != null) {
				map.put("-", vv.minus);
			}
		}
		return o;
	}
}
