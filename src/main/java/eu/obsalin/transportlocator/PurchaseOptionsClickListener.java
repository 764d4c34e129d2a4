/*
 * Dialog click listener holding the Preferences instance it was built with, letting a dialog
 * button run a static Preferences action against that instance, whatever button was pressed.
 */
package eu.obsalin.transportlocator;

import android.content.DialogInterface;

final class PurchaseOptionsClickListener implements DialogInterface.OnClickListener {
    final Preferences preferences;

    PurchaseOptionsClickListener(final Preferences preferences) {
        super();
        this.preferences=preferences;
    }

    /**
     * Delegates to Preferences.runAction2. The clicked button index n is ignored.
     */
    public final void onClick(final DialogInterface dialogInterface, final int n) {
        Preferences.runAction2(preferences);
    }
}
