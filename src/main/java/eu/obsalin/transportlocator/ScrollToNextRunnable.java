/*
 * Smoothly scrolls the itinerary list to pendingScroll, or to the next row when more than one row
 * follows it. With pendingScroll 0, three items scroll to row 1 and two items scroll to row 0.
 */
package eu.obsalin.transportlocator;

import android.widget.ListView;

final class ScrollToNextRunnable implements Runnable {
    final JourneyPlanViewer viewer;
    final ListView listView;

    ScrollToNextRunnable(JourneyPlanViewer viewer, ListView listView) {
        this.viewer = viewer;
        this.listView = listView;
    }

    @Override
    public final void run() {
        if (viewer.itineraries.size() > viewer.pendingScroll + 2) {
            listView.smoothScrollToPosition(viewer.pendingScroll + 1);
        } else {
            listView.smoothScrollToPosition(viewer.pendingScroll);
        }
    }
}
