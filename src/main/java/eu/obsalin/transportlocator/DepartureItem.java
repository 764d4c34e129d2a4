/*
 * Stop marker on a route overlay that holds every call a route makes there and renders them in its
 * balloon. Calls are appended in order through addDeparture; getSnippet turns each into an HTML
 * heading whose clock time is the route's base time plus the call's offset and delay, and reports
 * calls at or before the route's current index as past. The marker depends on the map mode and on
 * whether the stop id equals the route's routeId.
 */
package eu.obsalin.transportlocator;

import android.graphics.drawable.Drawable;
import android.text.format.Time;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stop marker on a route overlay that can list the calls made there
 */

final class DepartureItem extends StopOverlayItem {

    final RouteOverlay host;
    List departures;    // item may be associated with multiple departures

    public DepartureItem(RouteOverlay owner, String type, String stopCode, int stopId,
            int lat, int lng, String bearing) {
        super(owner.locator, type, stopId, stopCode, lat, lng, bearing, null, true);
        host = owner;
        departures = new ArrayList();
    }

    final Departure addDeparture() {
        Departure d = new Departure(this);
        departures.add(d);
        return d;
    }

    @Override
    public final Drawable getMarker(int stateBitset) {
        Drawable marker;

        // Bounds are centred on the point, e.g. a 20x30 drawable gets (-10, -15, 10, 15).
        if (host.locator.mode == 5) {
            marker = host.locator.getResources().getDrawable(R.drawable.marker_tmu_uground);
            int width = marker.getIntrinsicWidth();
            int height = marker.getIntrinsicHeight();
            marker.setBounds(-width / 2, -height / 2, width / 2, height / 2);
        }
        else if (stopId == host.routeId) {
            marker = host.locator.getResources().getDrawable(R.drawable.marker_bus_curr);
            int width = marker.getIntrinsicWidth();
            int height = marker.getIntrinsicHeight();
            marker.setBounds(-width / 2, -height / 2, width / 2, height / 2);
        }
        else
        {
            marker = super.getMarker(stateBitset);
        }
        return marker;
    }

    @Override
    public final String getSnippet() {

        StringBuilder sb = new StringBuilder();

        if (!host.showLiveTrain) sb.append(super.getSnippet());

        // Call times are listed only with a base time and exactly one segment; otherwise the plain
        // superclass snippet is returned.
        if (host.time != null && host.segments.size() == 1) {

            Time dt = new Time();
            // A fresh Time carries the device's default zone, into which each call time is
            // converted.
            String tz = dt.timezone;
            int cnt = 0;
            for (Iterator iter = departures.iterator(); iter.hasNext();) {
                Departure dep = (Departure) iter.next();
                cnt++;

                dt.set(host.time);
                dt.switchTimezone(tz);
                // normalize carries overflow, e.g. 10:58:00 plus an offset of 120 s and a delay of
                // 30 s gives 11:00:30, shown as 11:00.
                dt.second += dep.offset+dep.delay;
                dt.normalize(true);

                String callCode = departures.size() > 1 ? ("Call " + cnt + ": ") : "";

                // scheduledTime is compared with the route's current index, not with a clock time.
                if (dep.scheduledTime <= host.currentIndex) {
                    if (dep.arriving) {
                        sb.append("<h2>" + callCode + "Arrived at ").append(dt.format("%H:%M")).append("</h2>");
                    } else {
                        sb.append("<h2>" + callCode + "Departed at ").append(dt.format("%H:%M")).append("</h2>");
                    }
                } else {
                    if (dep.departing) {
                        sb.append("<h2>" + callCode + "Expected to depart at ").append(dt.format("%H:%M")).append("</h2>");
                    } else {
                        sb.append("<h2>" + callCode + "Expected to arrive at ").append(dt.format("%H:%M")).append("</h2>");
                    }
                }

                if (host.showLiveTrain) {
                    // Whole minutes, rounded down: 150 s gives "2 mins late", 90 s "1 min late",
                    // under 60 s "on time".
                    if (dep.delay >= 60) {
                        sb.append(" (").append(dep.delay/60).append(dep.delay >= 120 ? " mins" : " min").append(" late)");
                    } else {
                        sb.append(" (on time)");
                    }
                }
            }

            return sb.toString();
        }

        return super.getSnippet();
    }

    @Override
    public final boolean isTappable() {
        return host.locator.mode != 1;
    }

}
