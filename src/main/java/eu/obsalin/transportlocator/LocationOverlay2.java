package eu.obsalin.transportlocator;

import android.graphics.drawable.Drawable;

/**
 * StopOverlay subclass that keeps its own reference to the activity.
 */
final class LocationOverlay2 extends StopOverlay {
    public LocationOverlay2(TransportLocator transportlocator, Drawable drawable) {
        super(transportlocator, drawable);
        locator = transportlocator;
    }

    final TransportLocator locator;
}
