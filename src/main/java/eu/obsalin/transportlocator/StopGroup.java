package eu.obsalin.transportlocator;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Stops gathered around a base point in E6 degrees. addStops puts only the pinsById values onto
 * the map.
 */
final class StopGroup {

    int latitudeE6;
    int longitudeE6;
    int radius;
    int limit;

    ArrayList<ViewSelection> items;
    ArrayList<Integer> routes;
    HashMap<Integer, List<GeoPoint>> stopsById;
    HashMap pinsById;

    final RouteOverlay owner;

    /**
     * The zero radius and limit are overwritten by r and l further down.
     */
    StopGroup(RouteOverlay host, int baseLat, int baseLng, int r, int l) {
        this.radius = 0;
        this.limit = 0;
        this.items = new ArrayList<ViewSelection>();
        this.routes = new ArrayList<Integer>();
        this.stopsById = new HashMap<Integer, List<GeoPoint>>();
        this.pinsById = new HashMap();
        owner = host;
        latitudeE6 = baseLat;
        longitudeE6 = baseLng;
        radius = r;
        limit = l;
    }
}
