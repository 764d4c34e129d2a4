/*
 * Handler for the purchase options dialog. It shows the purchase-history check dialog, then runs
 * the chosen option's perform with the activity as both the listener and the host.
 */
package eu.obsalin.transportlocator;

import android.content.DialogInterface;

import java.util.ArrayList;

final class ProductOptionClickListener implements DialogInterface.OnClickListener {
    final Preferences preferences;
    final ArrayList options;

    ProductOptionClickListener(final Preferences preferences, final ArrayList options) {
        super();
        this.preferences=preferences;
        this.options=options;
    }

    public final void onClick(final DialogInterface dialogInterface, final int n) {
        // options must line up with the dialog items, because the clicked index n selects the
        // option.
        this.preferences.showDialog(R.id.DIALOG_CHK_PURCHASE_HISTORY);
        ((ProductOption)options.get(n)).perform(preferences.billingHelper,preferences, preferences);
    }
}
