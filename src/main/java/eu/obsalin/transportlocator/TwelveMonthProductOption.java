/*
 * Option for a twelve-month purchase bought as an in-app item. Both the stored purchase time and
 * the computed expiry add 366 days to the given time.
 */
package eu.obsalin.transportlocator;

import android.app.Activity;

import eu.obsalin.transportlocator.billing.util.BillingHelper;
import eu.obsalin.transportlocator.billing.util.PurchaseFinishedListener;

final class TwelveMonthProductOption extends ProductOption {
    private static int validDays = 366;

    public TwelveMonthProductOption(final String sku, final int titleRes, final int descriptionRes) {
        super(sku, titleRes, descriptionRes);
    }

    public final void perform(final BillingHelper billingHelper, final PurchaseFinishedListener purchaseListener, final Activity activity) {
        this.launchPurchase(billingHelper, purchaseListener, activity, "inapp");
    }

    /**
     * Stores the time with the validity period already added, so getPurchaseTime returns the end
     * of validity rather than the moment of purchase.
     */
    public final void setPurchaseTime(final long n) {
        this.purchaseTime = n + TwelveMonthProductOption.validDays * Preferences.millisPerDay;
    }

    public final long computeExpiry(final long n) {
        return n + TwelveMonthProductOption.validDays * Preferences.millisPerDay;
    }
}
