/*
 * Loads every Project record through the cellar's bottle loader. It stays local when the
 * "incidents" data set synced recently, so projects are refreshed on the same schedule as
 * incidents.
 */
package au.gov.wa.transport.rightmoveperth.loaders;

import android.content.Context;

import au.com.bravarel.cellar.data.BottleLoader;
import au.gov.wa.transport.rightmoveperth.MoveCellar;
import au.gov.wa.transport.rightmoveperth.R;
import au.gov.wa.transport.rightmoveperth.model.cellar.Project;

/**
 * Loads Project records, using only local data when "incidents" synced recently.
 */
public class ProjectLoader extends BottleLoader {
    public static final int ID = R.id.loader_projects;

    public ProjectLoader(Context context) {
        super(context, MoveCellar.getInstance(context), Project.class.getSimpleName());
    }

    @Override
    protected boolean checkLocalOnly() {
        // Returns true when "incidents" synced recently, so the load then uses only the data
        // already on the device.
        return MoveCellar.getInstance(getContext()).isRecentlySynced("incidents");
    }
}
