/*
 * Dialog button handler that runs the purchase query again on the Preferences activity's billing
 * helper. The outcome goes to a BillingPurchaseCallback.
 */
package eu.obsalin.transportlocator;

import android.content.DialogInterface;
import android.widget.Toast;

final class BillingRetryClickListener implements DialogInterface.OnClickListener {
    final Preferences preferences;

    BillingRetryClickListener(final Preferences preferences) {
        super();
        this.preferences=preferences;
    }

    public final void onClick(final DialogInterface dialogInterface, final int n) {
        try {
            this.preferences.billingHelper.queryPurchases(null, new BillingPurchaseCallback(this));
        }
        catch (IllegalStateException ex) {
            Toast.makeText(this.preferences, "Waiting on Google Play: please wait a few seconds before trying again.", Toast.LENGTH_LONG).show();
        }
    }
}
