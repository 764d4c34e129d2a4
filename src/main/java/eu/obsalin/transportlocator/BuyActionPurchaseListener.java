/*
 * Handles the purchase query issued after billing setup. On success it stores the inventory and
 * refreshes Preferences; then, if the activity was opened with ACTION_BUY, it posts the purchase
 * options dialog to the UI thread.
 */
package eu.obsalin.transportlocator;

import eu.obsalin.transportlocator.billing.util.BillingInventory;
import eu.obsalin.transportlocator.billing.util.BillingResult;
import eu.obsalin.transportlocator.billing.util.QueryFinishedListener;

final class BuyActionPurchaseListener implements QueryFinishedListener {
    final BillingSetupListener parent;

    BuyActionPurchaseListener(final BillingSetupListener parent) {
        super();
        this.parent=parent;
    }

    public final void onQueryFinished(final BillingResult result, final BillingInventory inventory) {
        if (result.isSuccess()) {
            parent.preferences.inventory =inventory;
            parent.preferences.updateFromInventory();
        }
        // This check runs even when the query failed, so a buy request still reaches the options
        // dialog.
        if ("ACTION_BUY".equals(parent.preferences.getIntent().getAction())) {
            parent.preferences.runOnUiThread(new PurchaseOptionsRunnable(this));
        }
    }
}
