/*
 * Closes a journey message dialog when its OK button is pressed.
 */
package eu.obsalin.transportlocator;

import android.content.DialogInterface;

/**
 * A listener for the activation of the "OK" button
 */
final class OkListener implements DialogInterface.OnClickListener
{
  /**
   * The journey message being dismissed
   */
  final JourneyMessage message;

  /**
   * Creates a dismiss listener for a journey message dialog.
   * @param message The journey message being dismissed
   */
  OkListener(JourneyMessage message)
  {
    // Kept for the life of the listener; onClick acts only on the dialog it is given.
    this.message = message;
  }

  /**
   * Dismisses this dialog when this button is clicked.
   */
  @Override
  public final void onClick(DialogInterface dialog, int id)
  {
    // Cancels rather than dismisses, so a cancel listener runs just as for the Cancel button.
    dialog.cancel();
  }
}
