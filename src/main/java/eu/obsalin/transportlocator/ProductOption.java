/*
 * Base class for a purchasable option shown to the user. It carries the sku, a display price (N/A
 * until setPrice is called), a quantity, a purchase time and a title resource. Subclasses decide
 * how the purchase time and expiry are derived, and launchPurchase starts the billing flow for the
 * sku with the app's purchase payload.
 */
package eu.obsalin.transportlocator;

import android.app.Activity;
import android.widget.Toast;

import eu.obsalin.transportlocator.billing.util.BillingHelper;
import eu.obsalin.transportlocator.billing.util.PurchaseFinishedListener;

abstract class ProductOption extends ActivityAction {
    protected String price = "N/A";
    protected String sku;
    protected int quantity = 0;
    protected long purchaseTime;
    protected int titleRes;

    /**
     * descriptionRes goes to ActivityAction.
     */
    public ProductOption(final String sku, final int titleRes, final int descriptionRes)
    {
        super(descriptionRes);
        this.sku=sku;
        this.titleRes=titleRes;
    }

    public final void setPrice(final String price) {
        this.price=price;
    }

    public final long getPurchaseTime() {
        return this.purchaseTime;
    }

    protected final void setQuantity(final int quantity) {
        this.quantity=quantity;
    }

    public final int getQuantity(){return this.quantity;}

    abstract void setPurchaseTime(final long p0);

    abstract long computeExpiry(final long p0);

    /**
     * Compares this sku's hash with o's hashCode, which for another ProductOption is its own sku's
     * hash; o must be non-null.
     */
    public boolean equals(final Object o) {
        return this.sku.hashCode() == o.hashCode();
    }

    public int hashCode() {
        return this.sku.hashCode();
    }

    public final void launchPurchase(BillingHelper billingAction, PurchaseFinishedListener purchaseFinishedListener, Activity activity, String itemType) {
        try {
            billingAction.startPurchase(activity, this.sku, itemType, purchaseFinishedListener, Preferences.purchasePayload());
        }
        catch (IllegalStateException e) {
            // While the helper is still busy, starting a purchase throws IllegalStateException;
            // the user gets a toast and no purchase starts.
            Toast.makeText(activity, "Waiting on billing module; please wait a few seconds before trying again.", Toast.LENGTH_LONG).show();
        }
    }
}
