/*
 * Loads stored CarPark records from MoveCellar. checkLocalOnly answers with whether MoveCellar
 * reports the car park data as recently synced.
 */
package au.gov.wa.transport.rightmoveperth.loaders;

import android.content.Context;

import au.com.bravarel.cellar.data.BottleLoader;
import au.gov.wa.transport.rightmoveperth.MoveCellar;
import au.gov.wa.transport.rightmoveperth.R;
import au.gov.wa.transport.rightmoveperth.model.cellar.CarPark;

public class CarParkLoader extends BottleLoader {
    public static final int ID = R.id.loader_carparks;

    public CarParkLoader(Context context) {
        super(context, MoveCellar.getInstance(context), CarPark.class.getSimpleName());
    }

    @Override
    protected boolean checkLocalOnly() {
        return MoveCellar.getInstance(getContext()).isRecentlySynced("carparks");
    }
}
