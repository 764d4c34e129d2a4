package eu.obsalin.transportlocator;

import android.view.MenuItem;
import android.view.View;
import android.view.Window;

/**
 * Forwards a click on an action bar view to the activity's menu handling, passing the options panel's feature id.
 */
final class MenuItemClickListener implements View.OnClickListener {
    final ActionBarCompat owner;
    final MenuItem item;

    MenuItemClickListener(ActionBarCompat owner, MenuItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onClick(View v) {
        owner.activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
    }
}
