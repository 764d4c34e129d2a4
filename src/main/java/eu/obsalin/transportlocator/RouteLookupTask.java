/*
 * Looks up a route for a chosen departure off the UI thread, then opens a route view for it.
 * queryRoute stores the request in fields on the background thread, and onPostExecute, which
 * AsyncTask runs afterwards on the UI thread, reads them back into intent extras. Non-rail
 * requests with no scheduled time, or with forceRefresh, search from a time; other requests match
 * the scheduled trip and mark the result verified. The cursor only decides whether any route
 * exists and is always closed here.
 */
package eu.obsalin.transportlocator;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.format.Time;
import android.widget.Toast;

final class RouteLookupTask extends AsyncTask {
	private String service;
	private String operator;
	private String destination;
	private String scheduled;
	private String live;
	private String journey;
	private boolean wholeRoute;
	private boolean forceRefresh;
	final DeparturesListViewer viewer;
	/**
	 * Set only by queryRoute: true for the scheduled-trip lookup, false for the time-based one.
	 */
	private boolean verified = false;
	private boolean useLive;

	private int journeyStatus;

	RouteLookupTask(final DeparturesListViewer viewer) {
		this.viewer = viewer;
	}

	RouteLookupTask(final DeparturesListViewer viewer, final byte unused) {
		this(viewer);
	}

	@Override
	protected final Object doInBackground(final Object[] params) {
		return this.queryRoute((String[])params);
	}

    @Override
	protected final void onPostExecute(final Object result) {
    	final Cursor cursor = (Cursor)result;
    	// A finishing activity gets no dialogs or toasts, but the cursor is still closed.
    	if (viewer.isFinishing()) {
    		if (cursor != null) cursor.close();
    		return;
    	}
    	try { viewer.removeDialog(R.id.DIALOG_DOWNLOADING_ROUTE); } catch (final Exception e) { }
    	// A null cursor means there was no query result, including when the query threw inside
    	// queryRoute.
    	if (cursor == null) {
			Toast.makeText(viewer, viewer.getResources().getString(R.string.message_no_route), Toast.LENGTH_SHORT).show();
    		return;
    	}
    	if (cursor.getCount() > 0) {
    		cursor.close();
    		final Context context = viewer;
    		final Intent intent = new Intent();
    		intent.putExtra("eu.obsalin.STOP_ID", viewer.rowId);
    		intent.putExtra("eu.obsalin.SERVICE", service);
    		intent.putExtra("eu.obsalin.OPERATOR", operator);
    		intent.putExtra("eu.obsalin.DEST", destination);
    		intent.putExtra("eu.obsalin.SCHD", scheduled);
    		intent.putExtra("eu.obsalin.LIVE", live);
    		intent.putExtra("eu.obsalin.USELIVE", useLive);
    		intent.putExtra("eu.obsalin.VERIFIED", verified);
    		intent.putExtra("eu.obsalin.JRNY", journey);
    		if (viewer.railMode) {
    			intent.putExtra("eu.obsalin.JSTAT", journeyStatus);
    			intent.putExtra("eu.obsalin.ISRAIL", true);
    		}
    		// routeViewerMode 1 goes straight to the map, 0 lets the user choose through
    		// RouteChoiceListener, and any other value opens RouteViewer.
    		switch (viewer.routeViewerMode) {
    			case 1:
    				intent.setClass(context, MapManager.class);
    				intent.setAction("ACTION_ROUTE");
    				viewer.startActivity(intent);
    				break;
    			case 0:
    				new AlertDialog.Builder(context)
    					.setTitle(R.string.title_select_route_viewer)
    					.setItems(context.getResources().getStringArray(R.array.routeViewerChoices), new RouteChoiceListener(this, intent,
    							context))
    					.show();
    				break;
    			default:
    				intent.setClass(context, RouteViewer.class);
    				viewer.startActivity(intent);
    				break;
    		}
			return;
		}

		cursor.close();
		Toast.makeText(viewer, viewer.getResources().getString(R.string.message_no_route), Toast.LENGTH_SHORT).show();
    }

	/**
	 * params must hold 11 strings in this order: service, operator, destination, scheduled, live,
	 * journey, tag, then the whole-route, force-refresh and use-live flags, then the
	 * journey status. The flags read false for null or any text but "true", and params[10] must
	 * parse as an integer.
	 */
	private Cursor queryRoute(final String... params) {
		// These locals shadow the fields. The queries pass the locals, except that scheduled and
		// live come from the fields, where live may have been filled in.
		String service = params[0];
		String operator = params[1];
		String destination = params[2];
		String scheduled = params[3];
		String live = params[4];
		String journey = params[5];
		final String authTag = params[6];
		wholeRoute = Boolean.valueOf(params[7]);
		forceRefresh = Boolean.valueOf(params[8]);
		useLive = Boolean.valueOf(params[9]);
		journeyStatus = Integer.valueOf(params[10]);
		this.service = service;
		this.operator = operator;
		this.destination = destination;
		this.scheduled = scheduled;
		this.live = live;
		this.journey = journey;

		// With neither time given, the current time in RFC 3339 form becomes the live time the
		// route search starts from.
		if (this.scheduled == null && this.live == null) {
			Time time = new Time();
			time.setToNow();
			this.live = time.format3339(false);
		}

		Cursor trips = null;
		try {
			StopDatabase db = StopDatabase.getInstance(viewer.getApplicationContext());
	    	if (viewer.railMode == false && (forceRefresh || this.scheduled == null)) {
				// The parsed time is discarded; an exception from parsing or from either query is
				// swallowed below, leaving trips null.
				StopDatabase.parseTime(this.scheduled == null ? this.live : this.scheduled);
				trips = db.queryRouteFromTime(authTag, viewer.rowId, service, operator, destination, this.scheduled == null ? this.live : this.scheduled, journey, StopDatabase.defaultRouteId, wholeRoute, true,
					false, null);
				verified = false;
			} else {
				trips = db.queryRoute(authTag, viewer.rowId, service, operator, destination, this.scheduled, journey, StopDatabase.defaultRouteId, wholeRoute, true, null);
				verified = true;
			}
        } catch (final Exception e) {}
        return trips;
    }
}
