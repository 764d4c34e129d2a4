package eu.obsalin.transportlocator;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Extra marker drawn on top of a source item, with type "L2" or "L3" depending on start, copying
 * its display fields.
 */
final class AlternatePinItem extends StopOverlayItem {
    public AlternatePinItem(TransportLocator transportlocator, StopOverlayItem p, boolean start) {
        super(transportlocator, start ? "L2" : "L3", p.stopId, p.stopCode, p.getPoint().getLatitudeE6(), p.getPoint().getLongitudeE6(), null, null, false);
        locator2 = transportlocator;
        source = p;
        name = p.name;
        street = p.street;
        // Place this marker directly above the source item's marker
        Rect rect = p.getMarker(0).getBounds();
        Drawable drawable1 = getMarker(0);
        Rect rect1 = drawable1.getBounds();
        // Same width and height, with the bottom moved to the source's top, e.g. own bounds -40..0
        // and source top -50 give -90..-50.
        drawable1.setBounds(rect1.left, (rect1.top + rect.top) - rect1.bottom, rect1.right, rect.top);
        setMarker(drawable1);
    }

    @Override
    public final String getSnippet() {
        return source.getSnippet();
    }

    /**
     * A rebuilt balloon gives new marker bounds, so the stacking above the source is applied
     * again.
     */
    public final void refreshMarker() {
        icon = iconFor(typeCode, null, null, true);
        bind(locator2);
        Rect rect = source.getMarker(0).getBounds();
        Drawable drawable = getMarker(0);
        Rect rect1 = drawable.getBounds();
        drawable.setBounds(rect1.left, (rect1.top + rect.top) - rect1.bottom, rect1.right, rect.top);
        setMarker(drawable);
    }

    @Override
    public final boolean isTappable() {
        return false;
    }

    final TransportLocator locator2;
    StopOverlayItem source;
}
