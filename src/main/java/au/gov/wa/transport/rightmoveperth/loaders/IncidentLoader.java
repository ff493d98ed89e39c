/*
 * Loads stored Incident records from MoveCellar that match a given predicate, with factories for
 * two common filters. checkLocalOnly follows MoveCellar's recent-sync state for incidents.
 */
package au.gov.wa.transport.rightmoveperth.loaders;

import android.content.Context;

import au.com.bravarel.cellar.data.BottleLoader;
import au.com.bravarel.cellar.query.And;
import au.com.bravarel.cellar.query.IPredicate;
import au.com.bravarel.cellar.query.Or;
import au.gov.wa.transport.rightmoveperth.MoveCellar;
import au.gov.wa.transport.rightmoveperth.R;
import au.gov.wa.transport.rightmoveperth.model.cellar.Incident;

import java.util.Collections;

public class IncidentLoader extends BottleLoader {
    public static final int ID = R.id.loader_incidents_search;

    public IncidentLoader(Context context, IPredicate predicate) {
        super(context,
                MoveCellar.getInstance(context),
                Collections.singleton(Incident.class.getSimpleName()),
                predicate);
    }

    /**
     * Keeps incidents that are current or upcoming and have a centre.
     */
    public static IncidentLoader allIncidents(Context context) {
        return new IncidentLoader(context, new And(
                Incident.Predicates.isCurrentOrUpcoming(),
                Incident.Predicates.hasCentre()));
    }

    /**
     * Keeps current or upcoming incidents whose type is either a global event or a weather
     * forecast.
     */
    public static IncidentLoader globalEvents(Context context) {
        return new IncidentLoader(context, new And(
                Incident.Predicates.isCurrentOrUpcoming(),
                new Or(
                        Incident.Predicates.hasIncidentType(Incident.IncidentType.GlobalEvent),
                        Incident.Predicates.hasIncidentType(Incident.IncidentType.WeatherForecast))));
    }

    @Override
    protected boolean checkLocalOnly() {
        // The answer is whether MoveCellar reports the incidents data as recently synced.
        return MoveCellar.getInstance(getContext()).isRecentlySynced("incidents");
    }
}
