/*
 * Runs an address search for the journey planner off the UI thread and, back on it, shows either a
 * pick list or a no-results alert. The cursor stays open while the list is shown and is passed to
 * GeocoderResultClickListener; every other path closes it here.
 */
package eu.obsalin.transportlocator;

import android.app.AlertDialog;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Searches the content provider at the given {@linkplain Uri} for matching addresses
 * 
 */
final class PlannerAddressSearchTask extends AsyncTask {
	final Uri uri;
	final String searchText;
	/**
	 * The planner activity that supplies the content resolver and owns the dialogs.
	 */
	final JourneyPlanViewer viewer;
	
	PlannerAddressSearchTask(JourneyPlanViewer viewer, Uri stopCodeUri, String searchTerm) {
		this.viewer = viewer;
		uri = stopCodeUri;
		searchText = searchTerm;
	}

	@Override
	protected final Object doInBackground(Object[] params) {
		// The selection is "?" with the search text as its argument; the provider decides how to
		// match.
		return viewer.getContentResolver().query(uri,null, "?", new String[]{searchText}, null);
	}

	@Override
	protected final void onPostExecute(Object result) {
		Cursor searchResults = (Cursor) result;
		if(!viewer.isFinishing()) {
			try {
				// The progress dialog is removed before any result is shown, even when the query
				// returned null.
				viewer.removeDialog(R.id.DIALOG_SEARHCING_FOR_ADDRESS);
			} catch(Exception ignore){}
		} else {
			// A finishing activity gets no dialog, so the cursor is closed and nothing is shown.
			if(searchResults != null) searchResults.close();
			return;
		}
		if(searchResults != null && searchResults.getCount() > 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(viewer);
			int resultSize = searchResults.getCount();
			// The count picks the plural form and also fills the format. For example, 3 results
			// use the plural for 3.
			builder.setTitle(viewer.getResources().getQuantityString(R.plurals.search_results, resultSize, resultSize, searchText));
			ArrayList list = new ArrayList();
			// Columns 1 and 2 are the match and the address. The cursor starts before the first
			// row, so moveToNext visits every row.
			while(searchResults.moveToNext()) {
				HashMap map = new HashMap();
				// The keys MTCH and ADDR have to match the from-array given to SimpleAdapter
				// below.
				map.put("MTCH", searchResults.getString(1));
				map.put("ADDR", searchResults.getString(2));
				list.add(map);
			}
			// The cursor is handed to the click listener and is not closed here, so the chosen row
			// can still be read.
			builder.setAdapter(
					new SimpleAdapter(viewer, //
							list, //
							R.layout.address_search_result, //
							new String[]{"MTCH", "ADDR"}, //
							new int[]{R.id.match, R.id.address}//
					), //
					new GeocoderResultClickListener(this, searchResults));
			// Created directly rather than through showDialog, so the activity does not manage
			// this dialog.
			builder.create().show();
		} else {
			// A null or empty result shows an alert that offers the wireless settings.
			if(searchResults != null) searchResults.close();
			// The same formatted text serves as title and message. The settings button goes to
			// WirelessSettingsClickListener with this task.
			new AlertDialog.Builder(viewer).setIcon(android.R.drawable.ic_dialog_alert) //
			.setTitle(viewer.getString(R.string.no_results, searchText)).setMessage(viewer.getString(R.string.no_results, searchText))
			.setPositiveButton(R.string.option_check_settings, new WirelessSettingsClickListener(this))
			.setNegativeButton(R.string.option_cancel, null).create().show();
		}
	}
}
