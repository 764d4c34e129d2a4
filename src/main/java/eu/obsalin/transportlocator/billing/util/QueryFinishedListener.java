/*
 * Callback for the outcome and owned-purchase inventory of BillingHelper.queryPurchases.
 */
package eu.obsalin.transportlocator.billing.util;

public interface QueryFinishedListener {
	void onQueryFinished(BillingResult result, BillingInventory inventory);
}
