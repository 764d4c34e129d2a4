/*
 * Posted as a Runnable so that setSelection runs after the list has laid out its rows. It scrolls
 * the ListView so the row at the given adapter position is shown.
 */
package eu.obsalin.transportlocator;

import android.widget.ListView;

/**
 * Scrolls the route list to the current stop once the list has been laid out.
 */
final class ScrollToCurrentStop implements Runnable {
    final StopListAdapter adapter;
    final ListView listView;
    final int position;

    ScrollToCurrentStop(StopListAdapter adapter, ListView listView, int position) {
        this.adapter = adapter;
        this.listView = listView;
        this.position = position;
    }

    @Override
    public final void run() {
        // position must be a valid adapter position of listView.
        listView.setSelection(position);
    }
}
