/*
 * Base activity that hands action-bar work to a helper chosen by ActionBarHelper.create. It
 * forwards lifecycle steps, menu inflation, options-menu creation and title changes to that
 * helper. The helper is built with the field during construction, so it already exists when
 * onCreate and then onPostCreate reach it.
 */
package eu.obsalin.transportlocator;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * An activity whose action bar and menus are handled by the ActionBarHelper for the running API level.
 */
public abstract class ActionBarActivity extends Activity {

	final ActionBarHelper actionBarHelper = ActionBarHelper.create(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The helper's setup follows the platform's own onCreate.
		actionBarHelper.onCreate();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Builds the bar, which needs the content view in place.
		actionBarHelper.onPostCreate();
	}

	@Override
	public MenuInflater getMenuInflater() {
		// Every menu the activity inflates goes through the helper's wrapper, so the helper sees
		// each menu resource as it is inflated.
		return actionBarHelper.wrapMenuInflater(super.getMenuInflater());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The helper's answer replaces super's, so the helper alone decides whether the menu is
		// shown.
		return actionBarHelper.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		// The helper gets the new title before the platform handles it.
		actionBarHelper.setTitle(title);
		super.onTitleChanged(title, color);
	}
}
