/*
 * Option with a fixed title and description whose perform does nothing, so choosing it starts no
 * purchase. Purchase time and expiry are stored unchanged.
 */
package eu.obsalin.transportlocator;

import android.app.Activity;

import eu.obsalin.transportlocator.billing.util.BillingHelper;
import eu.obsalin.transportlocator.billing.util.PurchaseFinishedListener;

final class NoOptionProduct extends ProductOption {
    public NoOptionProduct(final String s) {
        super(s, R.string.product_title_no_option, R.string.product_desc_no_option);
        this.sku = s;
    }

    public final void perform(final BillingHelper billingHelper, final PurchaseFinishedListener purchaseListener, final Activity activity) {
    }

    public final void setPurchaseTime(final long n) {
        this.purchaseTime = n;
    }

    /**
     * The expiry equals the time passed in.
     */
    public final long computeExpiry(final long n) {
        return n;
    }
}
