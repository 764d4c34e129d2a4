/*
 * Product option whose quantity starts at Preferences.adFree50Quantity and is lowered one at a
 * time by decrementQuantity. It is bought as an in-app item, and unlike the twelve-month option it
 * stores the purchase time and the expiry unchanged.
 */
package eu.obsalin.transportlocator;

import android.app.Activity;

import eu.obsalin.transportlocator.billing.util.BillingHelper;
import eu.obsalin.transportlocator.billing.util.PurchaseFinishedListener;

final class ManagedProduct50Option extends ProductOption {
    public ManagedProduct50Option(final String s) {
        super(s, R.string.product_title_mgd_50a, R.string.product_desc_mgd_50a);
        this.setQuantity(Preferences.adFree50Quantity);
    }

    public final void perform(final BillingHelper billingHelper, final PurchaseFinishedListener purchaseListener, final Activity activity) {
        this.launchPurchase(billingHelper, purchaseListener, activity, "inapp");
    }

    public final void setPurchaseTime(final long n) {
        this.purchaseTime = n;
    }

    /**
     * The expiry equals the given time; no validity period is added.
     */
    public final long computeExpiry(final long n) {
        return n;
    }

    public final void decrementQuantity() {
        --this.quantity;
    }
}
