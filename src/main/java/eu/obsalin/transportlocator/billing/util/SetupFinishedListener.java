/*
 * Callback for the outcome of the billing-support check in BillingHelper.startSetup.
 */
package eu.obsalin.transportlocator.billing.util;

public interface SetupFinishedListener {
	void onSetupFinished(BillingResult result);
}
