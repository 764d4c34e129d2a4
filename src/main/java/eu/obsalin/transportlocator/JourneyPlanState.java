/*
 * Holds a copy of a JourneyPlanViewer's journey-planning fields so they can be carried from one
 * viewer to another. The constructor copies the fields from a source viewer and detaches any
 * running location timeout task and plan task by clearing their listeners. applyTo copies
 * everything back onto a target and reattaches both tasks to it, so the two must be used in that
 * order. Objects such as itineraries, the times and the last location are shared by reference
 * between viewers, not duplicated.
 */
package eu.obsalin.transportlocator;

import android.location.Location;
import android.text.format.Time;

import java.util.List;

final class JourneyPlanState {
    private BalloonOverlayItem fromStop;
    private BalloonOverlayItem toStop;
    private boolean editingFrom;
    private boolean editingTo;
    private int walkSpeed;
    List itineraries;
    Time departureTime;
    Time timestamp;
    int maxChanges;
    int maxWalkTime;
    int options;
    int textRes;
    LocationTimeoutTask timeoutTask;
    boolean locationRequested;
    JourneyPlanTask planTask;
    long journeyId;
    long itineraryId;
    int alarmChoice;
    String credit;
    Location lastLocation;
    final JourneyPlanViewer viewer;

    /**
     * The viewer argument is only stored; every copied value comes from source.
     */
    JourneyPlanState(final JourneyPlanViewer viewer, final JourneyPlanViewer source) {
        super();
        this.viewer=viewer;
        fromStop=source.fromStop;
        toStop=source.toStop;
        editingFrom=source.editingFrom;
        editingTo=source.editingTo;
        walkSpeed=source.walkSpeed;
        itineraries=source.itineraries;
        // departureTime and timestamp are mutable Time objects, so the source viewer and this
        // state hold the same instances.
        departureTime=source.departureTime;
        timestamp=source.timestamp;
        maxChanges=source.maxChanges;
        maxWalkTime=source.maxWalkTime;
        options=source.options;
        textRes=source.textRes;
        timeoutTask=source.timeoutTask;
        // Detach running work from the old viewer until the state is applied again
        if (timeoutTask!=null) {
            timeoutTask.setListener(null);
        }
        locationRequested=source.locationRequested;
        planTask=source.planTask;
        if (planTask!=null) {
            planTask.setCallback(null);
        }
        journeyId=source.journeyId;
        alarmChoice=source.alarmChoice;
        credit=source.credit;
        itineraryId=source.itineraryId;
        // Both the state and the source viewer hold the same Location object, so changing it in
        // place affects both.
        lastLocation=source.lastLocation;
    }

    /**
     * Reverse of the constructor. Any running timeout or search task is re-attached here so its
     * results reach target. Until this runs, their callbacks stay null.
     */
    final void applyTo(final JourneyPlanViewer target) {
        target.fromStop=fromStop;
        target.toStop=toStop;
        target.editingFrom=editingFrom;
        target.editingTo=editingTo;
        target.walkSpeed=walkSpeed;
        target.itineraries=itineraries;
        target.departureTime=departureTime;
        target.timestamp=timestamp;
        target.maxChanges=maxChanges;
        target.maxWalkTime=maxWalkTime;
        target.options=options;
        target.textRes=textRes;
        target.timeoutTask=timeoutTask;
        if (target.timeoutTask!=null) {
            target.timeoutTask.setListener(target);
        }
        target.locationRequested=locationRequested;
        target.planTask=planTask;
        if (target.planTask!=null) {
            target.planTask.setCallback(target);
        }
        target.journeyId=journeyId;
        target.alarmChoice=alarmChoice;
        target.credit=credit;
        target.itineraryId=itineraryId;
        target.lastLocation=lastLocation;
    }
}
