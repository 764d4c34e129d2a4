package eu.obsalin.transportlocator;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One line of a route, drawn in its color and lineWidth. addStops puts only the pinsById values onto
 * the map.
 */
final class StopGroup {

    int color;
    int lineWidth;
    int radius;
    int limit;

    ArrayList<ViewSelection> items;
    ArrayList<Integer> routes;
    HashMap<Integer, List<GeoPoint>> pathPointsById;
    HashMap pinsById;

    final RouteOverlay owner;

    /**
     * The zero radius and limit are overwritten by r and l further down.
     */
    StopGroup(RouteOverlay host, int color, int lineWidth, int r, int l) {
        this.radius = 0;
        this.limit = 0;
        this.items = new ArrayList<ViewSelection>();
        this.routes = new ArrayList<Integer>();
        this.pathPointsById = new HashMap<Integer, List<GeoPoint>>();
        this.pinsById = new HashMap();
        owner = host;
        this.color = color;
        this.lineWidth = lineWidth;
        radius = r;
        limit = l;
    }
}
