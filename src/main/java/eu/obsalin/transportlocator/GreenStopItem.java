/*
 * Route overlay marker for a stop without a stop id (-1): it starts disabled, draws a green dot
 * centred on its point, and cannot be tapped while the map is in mode 1.
 */
package eu.obsalin.transportlocator;

import android.graphics.drawable.Drawable;

final class GreenStopItem extends StopOverlayItem {

    final RouteOverlay owner;

    public GreenStopItem(RouteOverlay host, String type, String stopCode, int lat, int lng, String bearing) {
        super(host.locator, type, -1, stopCode, lat, lng, bearing, null, true);
        this.owner = host;
        enabled = false;
    }

    @Override
    public final Drawable getMarker(int stateBitset) {
        Drawable marker;

        marker = owner.locator.getResources().getDrawable(R.drawable.marker_stop_dot_green);
        int width = marker.getIntrinsicWidth();
        int height = marker.getIntrinsicHeight();
        marker.setBounds(-width / 2, -height / 2, width / 2, height / 2);

        return marker;
    }

    @Override
    public final boolean isTappable() {
        return owner.locator.mode != 1;
    }

}
