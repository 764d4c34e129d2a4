package eu.obsalin.transportlocator;

import android.text.format.Time;

import java.util.List;

/**
 * Holds a viewer's journey-planning fields so they can be carried from one viewer instance to
 * another through applyTo.
 */
final class JourneyPlanState {
    private BalloonOverlayItem fromPlace;
    private BalloonOverlayItem toPlace;
    private boolean includeTrains;
    private boolean includeBuses;
    private int sortOrder;
    List results;
    Time departureTime;
    Time arrivalTime;
    int maxChanges;
    int maxWalkTime;
    int interchangeTime;
    int accessMode;
    DelayTask2 resultOverlay;
    boolean showMap;
    JourneyPlanTask pendingSearch;
    long timestamp;
    int page;
    String query;
    final JourneyPlanViewer viewer;

    /**
     * Copies every field from source by reference, so lists, times and tasks are shared with
     * source rather than duplicated.
     */
    JourneyPlanState(final JourneyPlanViewer viewer, final JourneyPlanViewer source) {
        super();
        this.viewer=viewer;
        fromPlace=source.fromPlace;
        toPlace=source.toPlace;
        includeTrains=source.includeTrains;
        includeBuses=source.includeBuses;
        sortOrder=source.sortOrder;
        results=source.results;
        departureTime=source.departureTime;
        arrivalTime=source.arrivalTime;
        maxChanges=source.maxChanges;
        maxWalkTime=source.maxWalkTime;
        interchangeTime=source.interchangeTime;
        accessMode=source.accessMode;
        resultOverlay=source.resultOverlay;
        // Detach running work from the old viewer until the state is applied again
        if (resultOverlay!=null) {
            resultOverlay.setListener(null);
        }
        showMap=source.showMap;
        pendingSearch=source.pendingSearch;
        if (pendingSearch!=null) {
            pendingSearch.setCallback((JourneyPlanCallback) null);
        }
        timestamp=source.timestamp;
        page=source.page;
        query=source.query;
    }

    /**
     * Reverse of the constructor. Any running overlay or search task is re-attached here so its
     * results reach target. Until this runs, their callbacks stay null.
     */
    final void applyTo(final JourneyPlanViewer target) {
        target.fromPlace=fromPlace;
        target.toPlace=toPlace;
        target.includeTrains=includeTrains;
        target.includeBuses=includeBuses;
        target.sortOrder=sortOrder;
        target.results=results;
        target.departureTime=departureTime;
        target.arrivalTime=arrivalTime;
        target.maxChanges=maxChanges;
        target.maxWalkTime=maxWalkTime;
        target.interchangeTime=interchangeTime;
        target.accessMode=accessMode;
        target.resultOverlay=resultOverlay;
        if (target.resultOverlay!=null) {
            target.resultOverlay.setListener(target);
        }
        target.showMap=showMap;
        target.pendingSearch=pendingSearch;
        if (target.pendingSearch!=null) {
            target.pendingSearch.setCallback(target);
        }
        target.timestamp=timestamp;
        target.page=page;
        target.query=query;
    }
}
