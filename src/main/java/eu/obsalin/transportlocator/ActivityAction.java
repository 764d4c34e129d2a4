package eu.obsalin.transportlocator;

import android.app.Activity;

import eu.obsalin.transportlocator.billing.util.BillingHelper;
import eu.obsalin.transportlocator.billing.util.PurchaseFinishedListener;

/**
 * Base for an action performed with the billing helper; kind tags which action it is.
 */
abstract class ActivityAction {

    public int kind;


    public ActivityAction(int kind) {
        this.kind = kind;
    }


    public abstract void perform(BillingHelper billingHelper, PurchaseFinishedListener purchaseListener, Activity activity);


}
