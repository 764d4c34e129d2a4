/*
 * Carries the map activity's navigation stacks, mode, journey ends, departure time and running
 * tasks from one activity instance to another. The constructor takes references from the source,
 * and restore writes them into the new instance, adds any location overlay to its overlays and
 * points running tasks at it so their results reach the new instance.
 */
package eu.obsalin.transportlocator;

import android.text.format.Time;

import java.util.ArrayList;

final class ViewState {

    final TransportLocator activity;
    private LocationOverlay overlay;

    /**
     * The stacks are held by reference, so restore hands the same arrays to the host.
     */
    private ArrayList overlayStacks[];
    private int latStack[];
    private int lngStack[];
    private int zoomStack[];
    private int[] modeStack;
    private String[] titles;
    int trackInterval;
    int stackDepth;
    int mapMode;
    AlternatePinItem startJourney;
    AlternatePinItem endJourney;
    Time time;
    LocationTimeoutTask locationSearchTask;
    JourneyPlanTask journeyPlanTask;

    ViewState(TransportLocator dest, TransportLocator source) {
        activity = dest;
        overlay = source.locationTracker; // this can be null
        overlayStacks = source.overlayStacks;
        latStack = source.latStack;
        lngStack = source.lngStack;
        zoomStack = source.zoomStack;
        modeStack = source.modeStack;
        titles = source.titleStack;
        trackInterval = source.trackInterval;
        // stackDepth is static on the activity class, so it is captured here and written back on
        // restore.
        stackDepth = TransportLocator.stackDepth;
        mapMode = source.mode;
        startJourney = source.fromStop;
        endJourney = source.toStop;
        time = source.departureTime;
        locationSearchTask = source.locationSearchTask;
        journeyPlanTask = source.journeyPlanTask;
    }

    final void restore(TransportLocator host) {

        if (overlay != null)
        {
            host.locationTracker = overlay;
            host.overlays.add(overlay);
        }
        host.overlayStacks = overlayStacks;
        host.latStack = latStack;
        host.lngStack = lngStack;
        host.zoomStack = zoomStack;
        host.modeStack = modeStack;
        host.titleStack = titles;
        host.trackInterval = trackInterval;
        TransportLocator.stackDepth = stackDepth;
        host.mode = mapMode;
        host.fromStop = startJourney;
        host.toStop = endJourney;
        host.departureTime = time;
        host.locationSearchTask = locationSearchTask;
        if (locationSearchTask != null)
        {
            locationSearchTask.setListener(host);
        }
        host.journeyPlanTask = journeyPlanTask;
        if (journeyPlanTask != null)
        {
            journeyPlanTask.setCallback(host);
        }
    }
}
