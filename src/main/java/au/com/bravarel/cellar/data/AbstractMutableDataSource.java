/*
 * Supplies sink defaults: puts and bulk puts go through put(Date, Bottle) with a null expiry,
 * clear and remove are refused, and bottles are checked against an optional validator.
 */
package au.com.bravarel.cellar.data;

import au.com.bravarel.cellar.types.Bottle;

import java.util.Collection;
import java.util.Date;
import java.util.Locale;

public abstract class AbstractMutableDataSource extends AbstractDataSource implements IDataSink, BottleValidator {

	private BottleValidator validator = null;

	@Override public void put(Bottle b) {
		put(null, b);
	}

	@Override public void putAll(Collection<? extends Bottle> bs) {
		putAll(null, bs);
	}



	@Override public void clear() {
		throw new UnsupportedOperationException(String.format(Locale.ENGLISH, "%s does not support clearing documents", getClass().getSimpleName()));
	}

	@Override public void putAll(Date localExpiry, Collection<? extends Bottle> bs) {
		for (Bottle b : bs) {
			// Bottles are put one at a time, so an exception stops the loop with the earlier
			// bottles already stored.
			put(localExpiry, b);
		}
	}

	@Override public void remove(String id) {
		throw new UnsupportedOperationException(String.format(Locale.ENGLISH, "%s does not support removing documents", getClass().getSimpleName()));
	}



	@Override
	public void setBottleValidator(BottleValidator validator) {
		this.validator = validator;
	}

	@Override public boolean isValid(Bottle bottle) {
		boolean valid = true;
		// A null bottle is invalid. A bottle marked for deletion passes without consulting the
		// validator, and with no validator any non-null bottle passes.
		if (bottle == null) {
			valid = false;
		} else if (!bottle.shouldDelete()) {
			// a validator set to this source itself would recurse forever
			if (validator != null && validator != this) {
				valid = validator.isValid(bottle);
			}
		}
		return valid;
	}
}
