/*
 * A StopOverlay subclass that only adds its own reference to the TransportLocator passed in.
 */
package eu.obsalin.transportlocator;

import android.graphics.drawable.Drawable;

class PinOverlay extends StopOverlay {
    public PinOverlay(TransportLocator transportlocator, Drawable drawable) {
        super(transportlocator, drawable);
        locator = transportlocator;
    }

    final TransportLocator locator;
}
