package eu.obsalin.transportlocator;

import android.os.AsyncTask;
import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.InputSource;

/**
 * Downloads and parses a stop's departures board into the viewer, records newly seen services, and
 * redraws. Errors are returned rather than thrown.
 */
final class DeparturesFetchTask extends AsyncTask {
	final DeparturesListViewer viewer;

	DeparturesFetchTask(final DeparturesListViewer viewer) {
		this.viewer = viewer;
		// The time is stamped as the task is made, before the caller sends it as the request
		// time, so it records the attempt even if the attempt fails.
		viewer.requestTime.setToNow();
	}

	DeparturesFetchTask(final DeparturesListViewer viewer, final byte unused) {
		this(viewer);
	}

	@Override
	protected final Object doInBackground(final Object[] params) {
		return this.fetchDepartures((String[])params);
	}

    @Override
	protected final void onPostExecute(final Object result) {
		final Exception ex = (Exception)result;
    	try { viewer.removeDialog(R.id.DIALOG_DOWNLOADING); } catch (final Exception e) { }
		// Selection and storage updates run only if the activity is open and the fetch succeeded,
		// but refreshViews always runs with the outcome.
		if (!viewer.isFinishing() && ex == null) {
			final ArrayList<String> newKeysList = new ArrayList<String>();
			for (final BoardDeparture departure : (List<BoardDeparture>)viewer.allDepartures) {
				String name;
				// Selection keys are service names for non-rail stops and route codes (the
				// destination station) for rail, as filterDepartures reads them.
				if (viewer.railMode == false) {
					name = departure.service;
				} else {
					name = departure.routeCode;
				}
				if (!viewer.lineFilters.containsKey(name)) {
					// Only unseen keys are added, so earlier choices persist. New ones are
					// selected unless a preset is set.
					viewer.lineFilters.put(name, viewer.lineFilter == null);
					newKeysList.add(name);
				}
			}
			try {
				StopDatabase.getInstance(viewer.getApplicationContext());
				StopDatabase.addServices(viewer.rowId, newKeysList);
			} catch (final Exception e) {
				// A failure to record services is only logged.
				Log.d("DeparturesListViewer", String.valueOf(e.getMessage()));
			}
		}
    	viewer.refreshViews(ex);
    }

    @Override
	protected final void onPreExecute() {
    	viewer.showDialog(R.id.DIALOG_DOWNLOADING);
    }

	/**
	 * params are, as DeparturesListViewer sends them, the stop code, live mode, tag and request
	 * time, plus a trip id in params[4] for rail stops.
	 */
	private Exception fetchDepartures(final String... params) {
		final String stopId = params[0];
		final String liveMode = params[1];
		final String authTag = params[2];
		final String requestTime = params[3];

		String journey = null;
		if (viewer.railMode) {
			journey = params[4];
		}
		Exception ex;
		final HttpClient httpClient = new DefaultHttpClient();
		try {
			final ArrayList<NameValuePair> qParams = new ArrayList<NameValuePair>();
			StopDatabase.buildParams(authTag, new String[] {stopId, requestTime, liveMode, viewer.showOperator ? "1" : "0",
				journey, null, viewer.tabTag}, qParams);

			final HttpPost request = new HttpPost(viewer.getString(R.string.http_base) + "getDeparturesBoard.php");
			request.setEntity(new UrlEncodedFormEntity(qParams));
			final HttpEntity entity = httpClient.execute(request).getEntity();
			final InputStream response = entity.getContent();
			final InputSource input = new InputSource(response);
			viewer.parseDepartures(input);
			// The usage hook fires only when departures were found and the count is exactly 6.
			if (!viewer.allDepartures.isEmpty() && Preferences.getUsageCount(viewer.getApplicationContext(), false) == 6) {
				Preferences.onUsageThreshold(viewer.getApplicationContext());
			}
			ex = null;
		} catch (final Exception e) {
			ex = e;
		} finally {
			// Releases the connection and its response stream, parsed or not.
			httpClient.getConnectionManager().shutdown();
		}
		return ex;
	}
}
