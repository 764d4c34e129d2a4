/*
 * ActionBarHelper subclass whose only addition is to keep the menu it is given in
 * onCreateOptionsMenu before deferring to the base helper.
 */
package eu.obsalin.transportlocator;

import android.app.Activity;
import android.view.Menu;
import android.view.View;

public class HoneycombActionBarHelper extends ActionBarHelper {

  /**
   * The latest menu passed in; it is null before the first onCreateOptionsMenu.
   */
  private Menu menu;
  private View headerView = null;

  protected HoneycombActionBarHelper(Activity activity) {
    super(activity);
  }

  @Override
  public final boolean onCreateOptionsMenu(Menu menu) {
    // Keeps the menu passed in, then lets the helper decide the return value.
    this.menu = menu;
    return super.onCreateOptionsMenu(menu);
  }

 
}
