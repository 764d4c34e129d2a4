package eu.obsalin.transportlocator;

import android.content.Context;
import android.database.Cursor;
import android.location.Address;
import android.net.Uri;
import android.os.AsyncTask;

import java.util.Locale;

/**
 * A task that looks up the address at a location asynchronously through the reverse geocoder content provider
 * and reports the result to a listener.
 */
public final class GeocodeTask extends AsyncTask
{
  /**
   * The listener to call when the result is received
   */
  ResultListener listener;

  @Override
  protected final Object doInBackground(Object[] arguments)
  {

    // Run the reverse geocoding query for the given coordinates
    Address result = new Address(Locale.getDefault());
    // Expects a Context followed by two Integer coordinates.
    Context context = (Context) arguments[0];
    // The first value is zero-padded to nine digits and the second follows unpadded. 51500000 and
    // −120000 give "051500000-120000".
    Uri uri = Uri.parse("content://" + context.getString(R.string.search_authority) + "/revgeocoder/"
      + String.format(Locale.US, "%09d%d", (Integer) arguments[1], (Integer) arguments[2]));
    Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
    // With no row, the address has no latitude, which onPostExecute reports as code 4.
    if (cursor.getCount() > 0)
    {
      cursor.moveToFirst();
      // Column 1 serves as both the feature name and the first address line.
      result.setFeatureName(cursor.getString(1));
      result.setAddressLine(0, cursor.getString(1));
      result.setAddressLine(1, cursor.getString(2));
      // Coordinates are stored as integer millionths of a degree, e.g. 51507351 becomes 51.507351.
      result.setLatitude(cursor.getInt(3) / 1000000.0);
      result.setLongitude(cursor.getInt(4) / 1000000.0);
    }
    cursor.close();
    return result;
  }

  @Override
  protected final void onPostExecute(Object object)
  {
    Address address = (Address) object;
    // Without a listener, the result is dropped.
    if (listener != null)
    {

      // Report the result to the listener
      if (address != null && address.hasLatitude())
      {
        String name = address.getFeatureName();
        // The second line is used only when at least two address lines exist; otherwise the
        // description is empty.
        String description = (address.getMaxAddressLineIndex() > 0) ? address.getAddressLine(1) : "";
        // Code 0 reports a found address; code 4 below reports no result.
        listener.onResult(0, name, description);
      }
      else
      {
        listener.onResult(4, null, null);
      }
    }
  }
  
  /**
   * Configures this task to notify a listener when its execution finishes.
   * @param listener The listener to call when the asynchronous execution finishes
   */
  protected final void setListener(ResultListener listener)
  {
      this.listener = listener;
  }
}
