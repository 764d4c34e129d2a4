package eu.obsalin.transportlocator;

import android.text.format.Time;

/**
 * A listener for action taken when the user sets a departure time
 */
interface ItineraryFetchListener
{
  /**
   * Receives the confirmed time and the request code passed to configure.
   */
  void onTimeSet2(Time time, int requestCode);
}
