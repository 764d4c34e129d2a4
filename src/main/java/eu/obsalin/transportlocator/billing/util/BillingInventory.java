/*
 * Holds the purchase map exactly as passed in; the map is stored, not copied.
 */
package eu.obsalin.transportlocator.billing.util;

import java.util.Map;

/** The products the store says are owned: product id to purchase time (ms). */
public final class BillingInventory {
	public final Map<String, Long> purchases;

	BillingInventory(Map<String, Long> purchases) {
		this.purchases = purchases;
	}
}
