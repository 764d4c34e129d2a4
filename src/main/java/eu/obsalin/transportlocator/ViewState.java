package eu.obsalin.transportlocator;

import android.text.format.Time;

import java.util.ArrayList;

/**
 * Snapshot of one TransportLocator's navigation stacks, journey ends and running tasks. restore
 * writes it into another instance.
 */
final class ViewState {

    final TransportLocator activity;
    private LocationOverlay overlay;

    private ArrayList stopLists[];
    private int xOffsets[];
    private int yOffsets[];
    private int flags[];
    private int[] counts;
    private String[] titles;
    int mode;
    int ticker;
    int mapMode;
    AlternatePinItem startJourney;
    AlternatePinItem endJourney;
    Time time;
    LocationTimeoutTask alternatives;
    JourneyPlanTask pinPlan;

    ViewState(TransportLocator dest, TransportLocator source) {
        activity = dest;
        overlay = source.locationTracker; // this can be null
        // The arrays are handed over by reference, not copied, so both activities share them until
        // restore.
        stopLists = source.overlayStacks;
        xOffsets = source.latStack;
        yOffsets = source.lngStack;
        flags = source.zoomStack;
        counts = source.modeStack;
        titles = source.titleStack;
        mode = source.trackInterval;
        // stackDepth is static, so it is saved and put back along with the per-instance stacks.
        ticker = TransportLocator.stackDepth;
        mapMode = source.mode;
        startJourney = source.fromStop;
        endJourney = source.toStop;
        time = source.departureTime;
        alternatives = source.locationSearchTask;
        pinPlan = source.journeyPlanTask;
    }

    final void restore(TransportLocator host) {

        // The tracker is re-added to the host's overlays only when one was saved. Otherwise the
        // host keeps its own.
        if (overlay != null)
        {
            host.locationTracker = overlay;
            host.overlays.add(overlay);
        }
        host.overlayStacks = stopLists;
        host.latStack = xOffsets;
        host.lngStack = yOffsets;
        host.zoomStack = flags;
        host.modeStack = counts;
        host.titleStack = titles;
        host.trackInterval = mode;
        TransportLocator.stackDepth = ticker;
        host.mode = mapMode;
        host.fromStop = startJourney;
        host.toStop = endJourney;
        host.departureTime = time;
        host.locationSearchTask = alternatives;
        // Running tasks are re-pointed at the new host so their callbacks reach it and not the
        // activity the state came from.
        if (alternatives != null)
        {
            alternatives.setListener(host);
        }
        host.journeyPlanTask = pinPlan;
        if (pinPlan != null)
        {
            pinPlan.setCallback(host);
        }
    }
}
