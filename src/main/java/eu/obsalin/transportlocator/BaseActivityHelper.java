package eu.obsalin.transportlocator;

import android.app.Activity;

/**
 * Adds no behaviour to HoneycombActionBarHelper and only passes the activity through.
 */
public final class BaseActivityHelper extends HoneycombActionBarHelper {

    protected BaseActivityHelper(final Activity activity) {
        super(activity);
    }
    
}
