/*
 * Runs an address search against a content provider off the UI thread, then shows the matches in a
 * pick list, or a no-results alert if there are none. The cursor goes on to
 * SearchResultClickListener, which reads the chosen row and closes it.
 */
package eu.obsalin.transportlocator;

import android.app.AlertDialog;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

final class AddressSearchTask extends AsyncTask {

	final FavouritesListViewer viewer;
	final Uri uri;
	final String query;
	
	AddressSearchTask(FavouritesListViewer viewer, Uri uri, String query) {
		super();
		this.viewer = viewer;
		this.uri = uri;
		this.query = query;
	}
	
	public final Object doInBackground(Object[] args) {
		// The content resolver query runs on the worker thread; its Cursor, which may be null,
		// becomes the result handed to onPostExecute.
		return viewer.getContentResolver().query(this.uri, null, "?", new String[]{this.query}, null);
	}
	
	public final void onPostExecute(Object result) {
		Cursor rs = (Cursor)result;
		// A finishing activity gets no dialog, so the cursor is closed and nothing is shown.
		if (!viewer.isFinishing()) {
			try {
				// Removing a dialog that was never shown throws, and that exception is ignored.
				viewer.removeDialog(R.id.DIALOG_SEARHCING_FOR_ADDRESS);
			} catch (Exception dne) {}
		} else {
			if (rs != null) rs.close();
			return;
		}
		if (rs != null && rs.getCount() > 0) {
	        AlertDialog.Builder alert = new AlertDialog.Builder(viewer);
	        
	        int c = rs.getCount();
	        
	        // The count picks the plural form and is also the first format argument, with the
	        // query as the second; for example, 3 matches give the plural text with 3 and the
	        // query.
	        alert.setTitle(viewer.getResources().getQuantityString(R.plurals.search_results, c, c, query));
	        ArrayList items = new ArrayList();
	        // Each row is copied into a map, with column 1 under MTCH and column 2 under ADDR, so
	        // the adapter can bind them to the match and address views.
	        while (rs.moveToNext()) {
	        	HashMap map = new HashMap();
	        	map.put("MTCH", rs.getString(1));
	        	map.put("ADDR", rs.getString(2));
	        	items.add(map);
	        }
	        SimpleAdapter mapper = new SimpleAdapter(
	        		viewer, 
	        		items, 
	        		R.layout.address_search_result,
	        		new String[] { "MTCH", "ADDR"}, 
	        		new int[] {R.id.match, R.id.address});

	        // The cursor stays open here, because the click listener reads column 3 of the chosen
	        // row and closes the cursor afterwards.
	        AlertDialog ad = alert
	        		.setAdapter(
	        				mapper, 
	        				new SearchResultClickListener(this, rs)
	        		)	     
	                .create();
	        
	        ad.show();
		} else {
			if (rs != null) rs.close();
			new AlertDialog.Builder(viewer)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(viewer.getString(R.string.no_results, query))
			.setMessage(viewer.getString(R.string.no_results, query))
			.setPositiveButton(R.string.option_check_settings, new AddressSearchWirelessListener(this))
			.setNegativeButton(R.string.option_cancel, null)
			.create()
			.show();
		}
	}

}
