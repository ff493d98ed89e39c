// Stand-in for Urban Airship 3.x's AirshipConfigOptions: the log levels, at their defaults.
package com.urbanairship;

import android.content.Context;
import android.util.Log;

public class AirshipConfigOptions {

	public int developmentLogLevel = Log.DEBUG;
	public int productionLogLevel = Log.ERROR;

	public static AirshipConfigOptions loadDefaultOptions(Context context) {
		return new AirshipConfigOptions();
	}
}
