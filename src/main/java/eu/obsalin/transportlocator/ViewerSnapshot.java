package eu.obsalin.transportlocator;

import android.text.format.Time;

import java.util.HashMap;
import java.util.List;

/**
 * Holds the state fields of a DeparturesListViewer so they can be written back onto a viewer
 * later. Lists, map and Time are held by reference, so changes made through the viewer show here
 * too.
 */
final class ViewerSnapshot {
	private int mode;
    private String stopName;
    private String stopCode;
    private String destination;
    private String origin;
    private int maxResults;
    private int maxStops;
    private boolean showDetails;
    private String filter;
    private String filterName;
    private int timeOffset;
    private boolean sortByTime;
    private boolean showAll;
    private String query;
    private String title;
    private List favourites;
    private List pins;
    private List stops;
    private HashMap cache;
    private Time time;
    private String subtitle;
    private List items;
	
	ViewerSnapshot(DeparturesListViewer viewer) {
		mode = viewer.mode;
		stopName = viewer.stopName;
		stopCode = viewer.stopCode;
		destination = viewer.destination;
		origin = viewer.origin;	
		maxResults = viewer.maxResults;
		maxStops = viewer.maxStops;
		showDetails = viewer.showDetails;
		filter = viewer.filter;
		filterName = viewer.filterName;
		timeOffset = viewer.timeOffset;
		sortByTime = viewer.sortByTime;
		showAll = viewer.showAll;
		query = viewer.query;
		title = viewer.title;
	    favourites = viewer.favourites;
	    pins = viewer.pins;
	    stops = viewer.stops;
	    cache = viewer.cache;
	    time = viewer.time;
	    subtitle = viewer.subtitle;
	    items = viewer.items;
	}
	
	final void applyTo(DeparturesListViewer viewer) {
		viewer.mode = mode;
		viewer.stopName = stopName;
		viewer.stopCode = stopCode;
		viewer.destination = destination;
		viewer.origin = origin;	
		viewer.maxResults = maxResults;
		viewer.maxStops = maxStops;
		viewer.showDetails = showDetails;
		viewer.filter = filter;
		viewer.filterName = filterName;
		viewer.timeOffset = timeOffset;
		viewer.sortByTime = sortByTime;
		viewer.showAll = showAll;
		viewer.query = query;
		viewer.title = title;
	    viewer.favourites = favourites;
	    viewer.pins = pins;
	    viewer.stops = stops;
	    viewer.cache = cache;
	    viewer.time = time;
	    viewer.subtitle = subtitle;
	    viewer.items = items;
	    // Set only after every field is written back, marking the viewer as restored from this
	    // snapshot.
	    viewer.restoredFromSnapshot = true;
	}
	
}
