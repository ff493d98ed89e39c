/*
 * Something that can be named for display and routed to.
 */
package au.gov.wa.transport.rightmoveperth.model;

import android.content.Context;

public interface Routable {
    String getDisplayName(Context context);
    RouteLocation getRouteLocation();
}
