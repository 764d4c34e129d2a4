package eu.obsalin.transportlocator;

import android.content.Context;
import android.content.DialogInterface;

/**
 * A listener for the activation of the "Never show again" button
 */
final class NeverShowListener implements DialogInterface.OnClickListener
{
  /**
   * The journey message being dismissed
   */
  final JourneyMessage message;

  /**
   * The current context
   */
  final Context context;

  /**
   * Creates a remove listener for a journey message dialog.
   * @param message The journey message being dismissed
   * @param context The current context
   */
  NeverShowListener(JourneyMessage message, Context context)
  {
    this.message = message;
    this.context = context;
  }

  /**
   * Marks the message as not to be shown again and dismisses this dialog when this button is clicked.
   */
  @Override
  public final void onClick(DialogInterface dialog, int id)
  {
    // Initialised with the application context, as in shouldShow, before writing to the database.
    StopDatabase.open(this.context.getApplicationContext());
    // Marks the message by its messageId, the same key shouldShow looks up.
    StopDatabase.disableMessage(message.messageId);
    dialog.cancel();
  }
}
