/*
 * Passes the activity and drawable to StopOverlay and also stores the activity in its own final
 * locator field.
 */
package eu.obsalin.transportlocator;

import android.graphics.drawable.Drawable;

/**
 * StopOverlay subclass that keeps its own reference to the activity.
 */
final class RouteStopsOverlay extends StopOverlay {
    public RouteStopsOverlay(TransportLocator transportlocator, Drawable drawable) {
        super(transportlocator, drawable);
        locator = transportlocator;
    }

    final TransportLocator locator;
}
