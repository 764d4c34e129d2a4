package eu.obsalin.transportlocator;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

/**
 * Draws a compatibility action bar in the activity's custom title area.
 */
public final class ActionBarCompat extends ActionBarHelper {


    /**
     * Items whose ids are in this set get a button in the bar and are hidden from the options
     * menu.
     */
    protected Set hiddenItemIds = new HashSet();
    
    protected ActionBarCompat(Activity activity) {
        super(activity);
    }

    @Override
    public final void onCreate() {
        // Has to run before the activity sets its content view; window features cannot be
        // requested after that.
        activity.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    }

    /**
     * Builds the bar. It sets the custom title layout, fills it with the title, then adds a button
     * for each menu item whose id is in hiddenItemIds.
     */
    @Override
    public final void onPostCreate() {
        // Use the compat layout as the custom title.
        activity.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.actionbar_compat);

        // Get the action bar container.
        ViewGroup actionBarCompat = getActionBarContainer();
        if (actionBarCompat != null) {
            // Remove all children previously added.
            actionBarCompat.removeAllViews();

            // Create a new layout params.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
            // Width 0 with weight 1 lets the title take whatever space the buttons leave.
            layoutParams.weight = 1;

            // Fill the whole layout with the activity's title.
            TextView title = new TextView(activity, null, R.attr.actionbarCompatTitleStyle);
            title.setLayoutParams(layoutParams);
            title.setId(R.id.actionbar_compat_title);
            title.setText(activity.getTitle());
            actionBarCompat.addView(title);
        }

        // Create a menu and propagate events to the activity.
        CompatMenu menu = new CompatMenu(activity);
        // The activity fills a throwaway menu just as it would for the options panel, so its items
        // can be mirrored as buttons.
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPrepareOptionsMenu(menu);

        // Check every item in the menu.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);

           // Should the item be shown in the action bar?
           if (hiddenItemIds.contains(item.getItemId())) {
               // Add the item to the action bar.
               int id = item.getItemId();
               
               ViewGroup actionBar = getActionBarContainer();
                if (actionBar != null) {
                    // Create the button.
                    ImageButton button = new ImageButton(activity, null, id == android.R.id.home ? R.attr.actionbarCompatItemHomeStyle : R.attr.actionbarCompatItemStyle);
                    button.setLayoutParams(new ViewGroup.LayoutParams((int) (activity.getResources().getDimension(id == android.R.id.home ? R.dimen.actionbar_compat_button_home_width : R.dimen.actionbar_compat_button_width)), LinearLayout.LayoutParams.MATCH_PARENT));
                    if (id == R.id.menu_refresh) {
                        // A fixed id lets the refresh button be looked up later.
                        button.setId(R.id.actionbar_compat_item_refresh);
                    }

                    // Copy icon.
                    button.setImageDrawable(item.getIcon());
                    button.setScaleType(ImageView.ScaleType.CENTER);
                    button.setContentDescription(item.getTitle());
                    button.setOnClickListener(new MenuItemClickListener(this, item));

                    // Add the button to the layout.
                    actionBar.addView(button);

                    if (item.getItemId() == R.id.menu_refresh) {
                        // A progress indicator is added right after the refresh button.
                        ProgressBar indicator = new ProgressBar(activity, null, R.attr.actionbarCompatProgressIndicatorStyle);

                        // Size and center the hidden progress indicator within the button area.
                        int buttonWidth = activity.getResources().getDimensionPixelSize(R.dimen.actionbar_compat_button_width);
                        int barHeight = activity.getResources().getDimensionPixelSize(R.dimen.actionbar_compat_height);
                        // Half the button width, centred. For example, a 56 px button gives a 28
                        // px indicator with 14 px side margins; the top margin is (barHeight - 28)
                        // / 2 and the bottom margin is 0.
                        int progressIndicatorSize = buttonWidth / 2;
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(progressIndicatorSize, progressIndicatorSize);
                        params.setMargins((buttonWidth - progressIndicatorSize) / 2, (barHeight - progressIndicatorSize) / 2, (buttonWidth - progressIndicatorSize) / 2, 0);
                        indicator.setLayoutParams(params);
                        // GONE so it takes no space until shown.
                        indicator.setVisibility(View.GONE);

                        indicator.setId(R.id.actionbar_compat_item_refresh_progress);
                        actionBar.addView(indicator);

                    }
                }
            }
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // Hide the items that were added to the action bar.
        for (Integer id : (Set<Integer>) hiddenItemIds) {
            // Each id in hiddenItemIds must exist in this menu, as findItem's result is used
            // directly.
            menu.findItem(id).setVisible(false);
        }
        // Returning true lets the menu be displayed.
        return true;
    }

    @Override
    protected final void setTitle(CharSequence title) {
        TextView titleTextView = (TextView) activity.findViewById(R.id.actionbar_compat_title);
        // No-op when the custom title layout is not in place.
        if (titleTextView != null) {
            titleTextView.setText(title);
        }
    }

    @Override
    public final MenuInflater wrapMenuInflater(MenuInflater superInflater) {
        return new CompatMenuInflater(this, activity, superInflater);
    }
    
    private ViewGroup getActionBarContainer() {
        return (ViewGroup) activity.findViewById(R.id.actionbar_compat);
    }
}
