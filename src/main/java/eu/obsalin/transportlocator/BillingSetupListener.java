/*
 * Called when billing setup completes. On success it queries purchases for every known product id
 * and passes the result to a BuyActionPurchaseListener, but only while the activity is alive and
 * still holds a helper.
 */
package eu.obsalin.transportlocator;

import android.util.Log;

import eu.obsalin.transportlocator.billing.util.BillingResult;
import eu.obsalin.transportlocator.billing.util.SetupFinishedListener;

final class BillingSetupListener implements SetupFinishedListener {
    final Preferences preferences;

    BillingSetupListener(final Preferences preferences) {
        super();
        this.preferences=preferences;
    }

    public final void onSetupFinished(BillingResult result) {
        try {
            if (!result.isSuccess()) {
                Log.d("PreferencesMap", "Problem setting up In-app Billing: " + result);
            }
            else {
                // Setup can finish after the activity has started closing or has released its
                // helper, and querying then would act on a dead screen.
                if (preferences.isFinishing() || preferences.billingHelper == null) {
                    return;
                }
                preferences.billingHelper.queryPurchases(ProductIds.productIdList(), new BuyActionPurchaseListener(this));
            }
        }
        catch (Exception ignoredException) {}
    }
}
