package au.com.bravarel.cellar.data;

import au.com.bravarel.cellar.types.Bottle;

/**
 * Can be used in IDataSink implementations to filter inserted values.
 */
public interface BottleValidator {
	public boolean isValid(Bottle bottle);

	/**
	 * Accepts every bottle, including null.
	 */
	public static BottleValidator TAUTOLOGY = new BottleValidator(){

		@Override public boolean isValid(Bottle bottle) {
			return true;
		}

	};
}
