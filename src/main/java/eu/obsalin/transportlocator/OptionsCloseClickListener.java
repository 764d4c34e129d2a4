/*
 * The Close button of the purchase options dialog in Preferences, which passes the click on to
 * runAction4.
 */
package eu.obsalin.transportlocator;

import android.content.DialogInterface;

final class OptionsCloseClickListener implements DialogInterface.OnClickListener {
    final Preferences preferences;

    OptionsCloseClickListener(final Preferences preferences) {
        super();
        // The Preferences activity whose purchase options dialog this button closes.
        this.preferences=preferences;
    }

    /**
     * Delegates to Preferences.runAction4. The clicked button index n is ignored.
     */
    public final void onClick(final DialogInterface dialogInterface, final int n) {
        Preferences.runAction4(preferences);
    }
}
