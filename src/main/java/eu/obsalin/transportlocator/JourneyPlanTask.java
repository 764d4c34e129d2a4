/*
 * Fetches a journey plan on a background thread. fetchPlan posts coordinates, time and options to
 * getJourneyPlan.php and feeds the XML reply to a JourneyPlanXmlHandler, which fills this task's
 * itineraries, textMap, messages and remark. It then saves the plan and returns the saved id.
 * onPostExecute passes that id and the shared fields to the callback on the UI thread. A failed
 * request returns -8 and any failure after the reply arrives returns -12; a parse error is only
 * logged, so whatever was parsed still gets saved.
 */
package eu.obsalin.transportlocator;

import android.content.Context;
import android.os.AsyncTask;
import android.text.format.Time;
import android.util.Log;

import com.google.android.maps.GeoPoint;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public final class JourneyPlanTask extends AsyncTask {
	protected Context context;
	protected List itineraries;
	protected String remark = null;
	protected HashMap textMap;
	protected ArrayList messages;
	BalloonOverlayItem from;
	BalloonOverlayItem to;
	
	/**
	 * Set through setCallback before the task runs; with no callback the result is dropped.
	 */
	private JourneyPlanCallback callback;
	
	@Override
	protected final Object doInBackground(Object[] params) {
		return fetchPlan(params);
	}
	
	@Override
	protected final void onPostExecute(Object result) {
		Long id = (Long) result;
		if(callback != null) {
			callback.onPlanLoaded(id, itineraries, textMap, messages, remark);
		}
	}
	
	protected final void setCallback(JourneyPlanCallback callback) {
		this.callback = callback;
	}

	/**
	 * params order: context, auth tag, from, to, options, time, max walk time, max changes, walk
	 * speed, itineraries, text map, messages. The last three are filled in place.
	 */
	protected final Long fetchPlan(Object... params) {
		context =           (Context)           params[ 0];
		String authTag =                (String)             params[ 1];
		from =  (BalloonOverlayItem) params[ 2];
		to =    (BalloonOverlayItem) params[ 3];
		int options =                (Integer)            params[ 4];
		Time time =                     (Time)               params[ 5];
		String maxWalkTime =                (String)             params[ 6];
		String maxChanges =               (String)             params[ 7];
		String walkSpeed =                (String)             params[ 8];
		itineraries =          (ArrayList)          params[ 9];
		textMap =              (HashMap)            params[10];
		messages =             (ArrayList)          params[11];
		
		Time t = new Time();
		// When the list already holds trips, the search time is 5 minutes (300000 ms) after the
		// last trip's start, so new results follow those already listed. Otherwise the requested
		// time is used.
		if(itineraries != null && !itineraries.isEmpty()) {
			Trip route = (Trip) itineraries.get(itineraries.size() - 1);
			if(route != null && route.startTime != null) {
				// (searchTime = (last route start time + 5m)
				t.set(route.startTime.toMillis(true) + 300000);
			} else {
				t.set(time);
			}
		} else {
			t.set(time);
		}
		
		GeoPoint origin = from.getPoint();
		GeoPoint dest = to.getPoint();
		// A stop code beginning with L is sent as an empty string. Any other code is sent, and
		// that stop's row is deleted once the plan is saved.
		String encOrigin = from.stopCode.startsWith("L")
						?   null
						:   from.stopCode;
		String encDest = to.stopCode.startsWith("L") 
						? null 
						: to.stopCode;
		InputStream urlStream;
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			// Request XML Data
			ArrayList nameValuePairs = new ArrayList(11);
			// E6 coordinates are converted to decimal degrees, so 51500000 becomes 51.5.
			StopDatabase.buildParams(authTag, new String[]{String.valueOf(origin.getLatitudeE6() / 1e6), String.valueOf(origin.getLongitudeE6() / 1e6), String.valueOf(dest.getLatitudeE6() / 1e6), String.valueOf(dest.getLongitudeE6() / 1e6), t.format3339(false), String.valueOf(options), maxWalkTime, maxChanges, walkSpeed, encOrigin == null ? "" : encOrigin, encDest == null ? "" : encDest}, nameValuePairs);
			HttpPost post = new HttpPost(context.getString(R.string.http_base) + "getJourneyPlan.php");
			post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			urlStream = client.execute(post).getEntity().getContent();
		} catch (Exception e) {
			// The connection is released on this failure path too.
			client.getConnectionManager().shutdown();
			return Long.valueOf(-8L);
		}
		try {
			// Parse XML Response
			InputSource source = new InputSource(urlStream);
			try {
				XMLReader xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
				// Namespace processing must be on for the handler to receive local names; external
				// entities are turned off for this reply.
				xr.setFeature("http://xml.org/sax/features/namespaces", true);
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				xr.setContentHandler(new JourneyPlanXmlHandler(this));
				xr.parse(source);
			} catch (Exception e) {
				Log.e("SAX XML", String.valueOf(e.getMessage()));
			}
			// Releases the connection and its response stream, parsed or not.
			client.getConnectionManager().shutdown();
			StopDatabase.getInstance(context);
			// The plan is stored under the requested time, not the adjusted search time t.
			long id = StopDatabase.savePlan(this.from.stopId, this.to.stopId, time.toMillis(true), options, itineraries, //
					textMap, remark);
			if(encOrigin != null) {
				StopDatabase.deleteStop(this.from.stopId);
			}
			if(encDest != null) {
				StopDatabase.deleteStop(this.to.stopId);
			}
			return id;
		} catch (Exception e) {
			return Long.valueOf(-12L);
		}
	}
}
