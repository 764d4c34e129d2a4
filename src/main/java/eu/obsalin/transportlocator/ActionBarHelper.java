package eu.obsalin.transportlocator;

import android.app.Activity;
import android.os.Build;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Abstracts away all the backwards compatibility involved in the ways transportlocator
 * handles action bar and menus.
 */
public abstract class ActionBarHelper {

    protected Activity activity;

    /**
     * API 14 and up gets BaseActivityHelper, API 11–13 gets HoneycombActionBarHelper, and anything older
     * gets ActionBarCompat.
     */
    public static ActionBarHelper create(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return new BaseActivityHelper(activity);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return new HoneycombActionBarHelper(activity);
        } else {
            return new ActionBarCompat(activity);
        }
    }

    protected ActionBarHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * The default hooks do nothing, so subclasses override only what their API level needs.
     */
    public void onCreate() {}

    public void onPostCreate() {}

    /**
     * Returning true lets the menu be shown.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
       return true;
    }

    public MenuInflater wrapMenuInflater(MenuInflater menuInflater) {
        return menuInflater;
    }

    protected void setTitle(CharSequence title) {}
}
