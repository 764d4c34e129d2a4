package eu.obsalin.transportlocator.billing.util;

/** Hears the end of a purchase flow started by BillingHelper.startPurchase. */
public interface PurchaseFinishedListener {
	/** inventory holds the store's purchases after a successful purchase, and is null otherwise. */
	void onPurchaseFinished(BillingResult result, BillingInventory inventory);
}
