/*
 * Wraps InAppBillingService calls behind listener callbacks. startSetup checks in-app billing
 * support and records the outcome; the query and purchase calls then require that check to have
 * passed. Each call invokes its listener before returning. The listener gets a BillingResult and,
 * where purchases are known, a BillingInventory built from the service's purchase map.
 */
package eu.obsalin.transportlocator.billing.util;

import android.app.Activity;

import com.android.vending.billing.InAppBillingService;

import java.util.List;

/** The app's billing helper: it asks the Play store's billing service and hands the answers on. */
public final class BillingHelper {
	final BillingCallback owner;
	/**
	 * False until startSetup gets RESULT_OK; a later failed setup sets it back to false.
	 */
	private boolean setUp;

	public BillingHelper(BillingCallback owner) {
		this.owner = owner;
	}

	public void startSetup(SetupFinishedListener listener) {
		int response = InAppBillingService.isBillingSupported("inapp");
		setUp = response == InAppBillingService.RESULT_OK;
		listener.onSetupFinished(new BillingResult(response, setUp ? "Setup finished" : "Billing not supported"));
	}

	/** Owned purchases only; skus would ask for prices, which this helper does not show. */
	public void queryPurchases(List<String> skus, QueryFinishedListener listener) {
		checkSetUp();
		listener.onQueryFinished(new BillingResult(InAppBillingService.RESULT_OK, "Purchases queried"),
				new BillingInventory(InAppBillingService.getPurchases()));
	}

	public void startPurchase(Activity activity, String sku, String itemType, PurchaseFinishedListener listener, String payload) {
		checkSetUp();
		int response = InAppBillingService.buy(sku, itemType, payload);
		BillingResult result = new BillingResult(response, response == InAppBillingService.RESULT_OK ? "Purchased"
				: response == InAppBillingService.RESULT_USER_CANCELED ? "Cancelled by the user" : "Purchase failed");
		listener.onPurchaseFinished(result, result.isSuccess() ? new BillingInventory(InAppBillingService.getPurchases()) : null);
	}

	private void checkSetUp() {
		// Thrown to the caller, not reported through any listener.
		if (!setUp) throw new IllegalStateException("Billing helper is not set up");
	}
}
