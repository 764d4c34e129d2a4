/*
 * Selects a list position when run; the adapter posts it to the list so the selection happens
 * after the current getView call. The group must be a ListView, or the cast throws.
 */
package eu.obsalin.transportlocator;

import android.view.ViewGroup;
import android.widget.ListView;

final class SelectPositionRunnable implements Runnable {
    final JourneyPlanAdapter adapter;
    final ViewGroup group;
    final int position;

    SelectPositionRunnable(JourneyPlanAdapter adapter, ViewGroup group, int position) {
        this.adapter = adapter;
        this.group = group;
        this.position = position;
    }

    @Override
    public final void run() {
        ((ListView) group).setSelection(position);
    }
}
