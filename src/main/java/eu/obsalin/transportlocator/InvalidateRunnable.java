/*
 * When run, invalidates the map view reached through the task's owner activity, forcing a redraw.
 */
package eu.obsalin.transportlocator;

final class InvalidateRunnable implements Runnable {

    final StopSearchTask task;

    @Override
    public final void run() {
    task.owner.activity.mapView.invalidate();
}

    InvalidateRunnable(StopSearchTask stopsearchtask) {
    super();
    task = stopsearchtask;
}
}
