package eu.obsalin.transportlocator;

import android.app.Activity;

/**
 * Adds no behaviour to MenuController and only passes the activity through.
 */
public final class BaseActivityHelper extends MenuController {

    protected BaseActivityHelper(final Activity activity) {
        super(activity);
    }
    
}
