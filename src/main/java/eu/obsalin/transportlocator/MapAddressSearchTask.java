/*
 * Runs an address query against a content provider for the map activity and turns the cursor into
 * a pick list or a no-results alert. doInBackground queries on a worker thread. onPostExecute, on
 * the UI thread, drops the searching dialog and then either hands the cursor to
 * MapSearchResultClickListener or closes it itself.
 */
package eu.obsalin.transportlocator;

import android.app.AlertDialog;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Runs the address query off the UI thread, then removes the searching dialog and shows either a
 * pick list or a no-results dialog.
 */
final class MapAddressSearchTask extends AsyncTask {
	/**
	 * The map activity that makes the query and whose dialogs are shown and removed.
	 */
	final TransportLocator activity;
	final Uri uri;
	/**
	 * The text searched for, also shown in the titles of both result dialogs.
	 */
	final String address;
	
	MapAddressSearchTask(final TransportLocator activity, final Uri uri, final String address) {
		this.activity = activity;
		this.uri = uri;
		this.address = address;
	}
	
	@Override
	public final Object doInBackground(final Object[] params) {
		// The selection is "?" with the address as its only argument; the provider decides how to
		// match it. The result may be null.
		return activity.getContentResolver().query(uri, null, "?", new String[] {address}, null); 
	}
	
	@Override
	public final void onPostExecute(final Object iResult) {
		final Cursor result = (Cursor) iResult;
		
		// isFinishing is checked first so that no dialog is shown on a finishing activity.
		// removeDialog also drops the managed dialog, so it is built again the next time it is
		// shown.
		if (!activity.isFinishing()) {
			try {
				activity.removeDialog(R.id.DIALOG_SEARHCING_FOR_ADDRESS);
			}
			catch (final Exception e) {
				// Doesn't matter if not removed
			}
		} else {
			// A finishing activity gets no dialog, so the cursor is closed and nothing is shown.
			if (result != null) result.close();
			return;
		}
		
		// The cursor stays open for MapSearchResultClickListener, which reads column 3 and closes
		// it. Columns 1 and 2 feed the list rows.
		if (result != null && result.getCount() > 0) {
			// Show results
			final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			// The count appears twice: first to choose the plural form, then as a format argument
			// alongside the address.
			builder.setTitle(activity.getResources().getQuantityString(R.plurals.search_results, result.getCount(), result.getCount(), address));
			
			final List data = new ArrayList();
			
			while (result.moveToNext()) {
				final HashMap map = new HashMap();
				
				// The keys MTCH and ADDR must match the from-array passed to SimpleAdapter below.
				map.put("MTCH", result.getString(1));
				map.put("ADDR", result.getString(2));
				
				data.add(map);
			}
			
			builder.setAdapter(new SimpleAdapter(activity, data, R.layout.address_search_result, new String[] {
				"MTCH", "ADDR"
			}, new int[] {
				R.id.match, R.id.address
			}), new MapSearchResultClickListener(this, result));
			
			final AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
		else {
			if (result != null) result.close();
			// The same string serves as title and message. The positive button opens wireless
			// settings; a null negative listener just dismisses.
			final AlertDialog alertDialog = new AlertDialog.Builder(activity).setIcon(android.R.drawable.ic_dialog_alert).setTitle(activity.getString(R.string.no_results, address)).setMessage(activity.getString(R.string.no_results, address)).setPositiveButton(R.string.option_check_settings, new WirelessSettingsRetryListener(this)).setNegativeButton(R.string.option_cancel, null).create();
			// Both result dialogs are created directly rather than through showDialog, so the
			// activity does not manage them.
			alertDialog.show();
		}
	}
}
