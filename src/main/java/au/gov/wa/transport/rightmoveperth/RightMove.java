/*
 * Starts Urban Airship push with its default options, installs an optional custom intent receiver
 * and the notification builder from the push receiver, then initialises favourites. takeOff must
 * run before any PushManager.shared() call, so this order has to stay.
 */
package au.gov.wa.transport.rightmoveperth;

import android.app.Application;

import au.gov.wa.transport.rightmoveperth.data.PushReceiver;
import au.gov.wa.transport.rightmoveperth.model.Favourites;
import au.gov.wa.transport.rightmoveperth.util.Config;

import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;

public class RightMove extends Application {
    public static MoveCellar CELLAR = null;

    @Override
    public void onCreate() {
        super.onCreate();

        AirshipConfigOptions options = AirshipConfigOptions.loadDefaultOptions(this);
        // use the production log level for development builds as well, set before takeOff reads it
        options.developmentLogLevel = options.productionLogLevel;
        UAirship.takeOff(this, options);

        if (Config.CUSTOM_RECEIVER != null) {
            PushManager.shared().setIntentReceiver(Config.CUSTOM_RECEIVER);
        }

        PushManager.shared().setNotificationBuilder(MoveCellar.getInstance(this, PushReceiver.class).getBuilder());

        Favourites.init(this);
    }

}
