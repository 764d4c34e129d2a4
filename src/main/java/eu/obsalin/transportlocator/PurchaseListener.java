package eu.obsalin.transportlocator;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

/**
 * A listener for the activation of the "Purchase options" button
 */
final class PurchaseListener implements DialogInterface.OnClickListener
{
  /**
   * The journey message being dismissed
   */
  final JourneyMessage message;

  /**
   * The current context, used to start the purchase screen
   */
  final Context context;
  
  /**
   * Creates a purchase listener for a journey message dialog.
   * @param message The journey message being dismissed
   * @param context The current context
   */
  PurchaseListener(JourneyMessage message, Context context)
  {
    this.message = message;
    this.context = context;
  }

  /**
   * Opens the purchase screen when this button is clicked.
   */
  @Override
  public final void onClick(DialogInterface dialog, int id)
  {
    Intent launchBuyScreen = new Intent();
    // This is an explicit intent to Preferences, which must recognise the "ACTION_BUY" action
    // string.
    launchBuyScreen.setClass(this.context, Preferences.class);
    launchBuyScreen.setAction("ACTION_BUY");
    // Starts from the context passed to show, so that context must be able to start activities.
    this.context.startActivity(launchBuyScreen);
  }
}
