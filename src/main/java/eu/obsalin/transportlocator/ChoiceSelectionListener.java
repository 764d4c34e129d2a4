/*
 * Records each tick or untick of a multi-choice dialog into the selected array at the clicked
 * index, so the array holds the dialog's current state.
 */
package eu.obsalin.transportlocator;

import android.content.DialogInterface;

final class ChoiceSelectionListener implements DialogInterface.OnMultiChoiceClickListener {
    final JourneyPlanViewer viewer;
    final boolean[] selected;

    ChoiceSelectionListener(JourneyPlanViewer viewer, boolean[] selected) {
        this.viewer = viewer;
        this.selected = selected;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which, boolean isChecked) {
        selected[which] = isChecked;
    }
}
