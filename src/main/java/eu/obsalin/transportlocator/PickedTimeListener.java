package eu.obsalin.transportlocator;

import android.text.format.Time;

/**
 * A listener for action taken when the user sets a departure time
 */
interface PickedTimeListener
{
  /**
   * Receives the confirmed time and the request code passed to configure.
   */
  void onTimePicked(Time time, int requestCode);
}
