/*
 * Dialog click listener holding the Preferences instance it was built with, so that any button
 * press on the dialog runs a static Preferences action against that instance.
 */
package eu.obsalin.transportlocator;

import android.content.DialogInterface;

final class PurchaseHistoryClickListener implements DialogInterface.OnClickListener {
    final Preferences preferences;

    PurchaseHistoryClickListener(final Preferences preferences) {
        super();
        this.preferences=preferences;
    }

    /**
     * Delegates to Preferences.runAction1. The clicked button index n is ignored.
     */
    public final void onClick(final DialogInterface dialogInterface, final int n) {
        Preferences.runAction1(preferences);
    }
}
