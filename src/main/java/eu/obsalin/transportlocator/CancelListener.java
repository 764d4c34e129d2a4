package eu.obsalin.transportlocator;

import android.content.DialogInterface;

/**
 * A listener for the activation of the "Cancel" button
 */
final class CancelListener implements DialogInterface.OnClickListener
{
  /**
   * The journey message being dismissed
   */
  final JourneyMessage message;

  /**
   * Creates a cancel listener for a journey message dialog.
   * @param message The journey message being dismissed
   */
  CancelListener(JourneyMessage message)
  {
    this.message = message;
  }

  /**
   * Cancels this dialog when this button is clicked.
   */
  @Override
  public final void onClick(DialogInterface dialog, int id)
  {
    // cancel also runs any cancel listener on the dialog before it closes.
    dialog.cancel();
  }
}
