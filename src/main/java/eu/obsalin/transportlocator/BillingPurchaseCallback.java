/*
 * Receives the result of a purchase query started from the retry dialog. On success it stores the
 * inventory on the retry listener's Preferences and asks it to refresh from that inventory.
 */
package eu.obsalin.transportlocator;

import eu.obsalin.transportlocator.billing.util.BillingInventory;
import eu.obsalin.transportlocator.billing.util.BillingResult;
import eu.obsalin.transportlocator.billing.util.QueryFinishedListener;

final class BillingPurchaseCallback implements QueryFinishedListener {
    final BillingRetryClickListener retryListener;

    BillingPurchaseCallback(final BillingRetryClickListener retryListener) {
        super();
        this.retryListener=retryListener;
    }

    public final void onQueryFinished(final BillingResult result, final BillingInventory inventory) {
        // A failed query leaves the previously stored inventory unchanged and reports nothing.
        if (result.isSuccess()) {
            retryListener.preferences.inventory = inventory;
            retryListener.preferences.updateFromInventory();
        }
    }
}
