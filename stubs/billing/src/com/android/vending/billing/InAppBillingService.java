// Stand-in for the Play store's in-app billing service (com.android.vending.billing), which the app's billing
// helper (eu.obsalin.transportlocator.billing.util.BillingHelper) would bind to. Written for this app from its
// callers. It answers unpaid: set-up succeeds, no product is owned, and every purchase flow ends cancelled.
package com.android.vending.billing;

import java.util.HashMap;
import java.util.Map;

public final class InAppBillingService {
	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;
	private static final Map<String, Long> owned = new HashMap<>();

	private InAppBillingService() {
	}

	public static int isBillingSupported(String itemType) {
		return RESULT_OK;
	}

	/** The owned products, product id to purchase time (ms): none, unless a test gave one. */
	public static synchronized Map<String, Long> getPurchases() {
		return new HashMap<>(owned);
	}

	/** A purchase flow: it always ends unpaid, as if the user cancelled it. */
	public static int buy(String sku, String itemType, String payload) {
		return RESULT_USER_CANCELED;
	}

	/**
	 * For tests only; nothing in the app calls it. Makes the store own sku, bought at timeMs;
	 * a null sku takes back every purchase given so far.
	 */
	public static synchronized void givePurchase(String sku, long timeMs) {
		if (sku == null) owned.clear();
		else owned.put(sku, timeMs);
	}
}
