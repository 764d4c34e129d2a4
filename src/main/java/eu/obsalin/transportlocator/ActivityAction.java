package eu.obsalin.transportlocator;

import android.app.Activity;

/**
 * Base for an action performed on a route request; kind tags which action it is.
 */
abstract class ActivityAction {

    public int kind;


    public ActivityAction(int kind) {
        this.kind = kind;
    }


    public abstract void perform(eu.obsalin.transportlocator.billing.util.RouteAction routeAction, eu.obsalin.transportlocator.billing.util.RouteRequest routeRequest, Activity activity);


}
