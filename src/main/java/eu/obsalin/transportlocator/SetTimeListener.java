package eu.obsalin.transportlocator;

import android.content.DialogInterface;

/**
 * A listener executed when the chosen time is confirmed in the time picker dialog
 */
final class SetTimeListener implements DialogInterface.OnClickListener
{
  /**
   * The dialog to pick a time of travel
   */
  final CustomDatePicker dialog;

  /**
   * Construct a click listener
   * @param dialog The dialog to pick a time of travel
   */
  SetTimeListener(CustomDatePicker dialog)
  {
    this.dialog = dialog;
  }

  @Override
  public final void onClick(DialogInterface dialogInterface, int whichButton)
  {
    // Reports the dialog's current selection and the request code given to configure. If configure
    // never ran, callback is still null.
    this.dialog.callback.onTimePicked(this.dialog.selectedTime, this.dialog.requestCode);
  }
}
