/*
 * Dialog click listener holding the Preferences instance it was built with, so a static action on
 * Preferences runs against that instance when any dialog button is pressed.
 */
package eu.obsalin.transportlocator;

import android.content.DialogInterface;

final class PurchaseCancelClickListener implements DialogInterface.OnClickListener {
    final Preferences preferences;

    PurchaseCancelClickListener(final Preferences preferences) {
        super();
        this.preferences=preferences;
    }

    /**
     * Delegates to Preferences.runAction3. The clicked button index n is ignored.
     */
    public final void onClick(final DialogInterface dialogInterface, final int n) {
        Preferences.runAction3(preferences);
    }
}
