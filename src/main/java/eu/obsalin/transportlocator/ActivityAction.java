package eu.obsalin.transportlocator;

import android.app.Activity;

import eu.obsalin.transportlocator.billing.util.BillingHelper;
import eu.obsalin.transportlocator.billing.util.PurchaseFinishedListener;

/**
 * Base for an action performed with the billing helper; descriptionRes is its description's string id.
 */
abstract class ActivityAction {

    public int descriptionRes;


    public ActivityAction(int descriptionRes) {
        this.descriptionRes = descriptionRes;
    }


    public abstract void perform(BillingHelper billingHelper, PurchaseFinishedListener purchaseListener, Activity activity);


}
