/*
 * Presents one stored itinerary, chosen by the eu.obsalin.ITINERARY extra, as a list backed by a
 * StopDatabase cursor, and routes taps by row kind. Rows whose Means is 97 or more open MapManager
 * on that leg. Other rows open DeparturesListViewer when their fType allows departures, adding
 * filter, time and destination hints for tAtco values starting "910". The same cursor feeds
 * buildItineraryText, whose text createShareIntent wraps in a chooser and caches in shareIntent
 * until notes are deleted. departureTime is shared between onTimePicked, the default computed in
 * onItemClick and the departures intent, which consumes and clears it.
 */
package eu.obsalin.transportlocator;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.text.format.Time;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ShareActionProvider;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Shows the legs of one saved itinerary from StopDatabase. A leg row opens the map on that leg, a
 * stop row opens its departures, and the menu can share a text summary of the whole plan.
 */
public class ItineraryViewer extends ActionBarActivity implements AdapterView.OnItemClickListener,
														AdapterView.OnItemLongClickListener, ExpandableListView.OnChildClickListener,
														ExpandableListView.OnGroupClickListener, PickedTimeListener {
	
	/**
	 * Class name for logging purposes
	 */
	public final String logTag = "ItineraryViewer";
	

    protected final static HashMap movementIcons = new StairIconMap();
	    
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                                                LinearLayout.LayoutParams.WRAP_CONTENT, (float) 0.1);

    /**
     * The cursor containing the journey steps from the itineraries table 
     */
	private Cursor itineraryCursor = null;
	/**
	 * The id of the selected itinerary
	 */
	private long itineraryId;

	private ShareActionProvider shareProvider;
	
	/**
	 * Cached chooser built by createShareIntent; the delete-notes menu item resets it to null so
	 * the next share rebuilds the text.
	 */
	Intent shareIntent = null;
	
	/**
	 * The time selected by the time picker for loading the nearest timetable
	 * from which to pick the next bus
	 */
	Time selectedTime = null;

	/**
	 * The selected view
	 */
	AdapterView listView = null;
	
	/**
	 * The position selected by the user
	 */
	int selectedPosition = -1;

	/**
	 * The departure time string passed on to the departures list
	 */
	String departureTime = null;

	
	/**
	 * Creates an intent with the journey details 
	 * @return the intent to send
	 */
	private Intent createShareIntent(){
		
		// Stays null when no cursor was loaded, so callers get null back.
		Intent rv = null;
		
		if (itineraryCursor != null){
			
			// The chooser is built once and then reused from shareIntent on later calls.
			if (shareIntent == null){
			
				CharSequence itinText = buildItineraryText(itineraryCursor);
							
				Intent shareSend = new Intent();
				shareSend.setAction(Intent.ACTION_SEND);
				shareSend.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(itinText.toString()));
				shareSend.putExtra(Intent.EXTRA_SUBJECT, "Journey plan...");
				// The base intent is typed message/rfc822, while handlers are looked up below with
				// text/plain, so the two sets of apps can differ.
				shareSend.setType("message/rfc822"); 
				rv = Intent.createChooser(shareSend, "Share plan using...");
	
	
				// This text/plain intent is only used to discover candidate apps; it is never
				// started itself.
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.setType("text/plain");
				PackageManager packageManager = getPackageManager();
				List activitiesList = packageManager.queryIntentActivities(emailIntent, 0);
	
				List extraIntents = new ArrayList();
				LabeledIntent gmailIntent = null;
	
				for (int i = 0; i < activitiesList.size(); i++){
					
					ResolveInfo ri = (ResolveInfo) activitiesList.get(i);
					String packageName = ri.activityInfo.packageName; 
					// A package matching "android.email" becomes the base intent's target instead
					// of getting its own entry; if several match, the last one found wins.
					if (packageName.contains("android.email")) {
						shareSend.setPackage(packageName);
					} else if(packageName.contains("twitter") || packageName.contains("facebook") 
								|| packageName.contains("mms") || packageName.contains("android.gm")){
				 		
						// Other listed packages get an explicit component so their chooser entry
						// goes straight to that activity, shown with the app's own label and icon.
						Intent intent = new Intent();
						intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
						intent.setAction(Intent.ACTION_SEND);
				
						if (packageName.contains("android.gm")) {
							  // The "android.gm" match keeps the HTML-rendered text and rfc822
							  // type of the base intent, while the other listed apps receive the
							  // raw text as text/plain.
							  gmailIntent = new LabeledIntent(intent, packageName, ri.loadLabel(packageManager), ri.icon);
							  gmailIntent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
							  gmailIntent.setAction(Intent.ACTION_SEND);
							  gmailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(itinText.toString()));
							  gmailIntent.putExtra(Intent.EXTRA_SUBJECT, "Journey plan...");
							  gmailIntent.setType("message/rfc822"); 
						  } else {
							  intent.putExtra(Intent.EXTRA_TEXT, itinText);
							  intent.setType("text/plain");
							  extraIntents.add(new LabeledIntent(intent, packageName, ri.loadLabel(packageManager), ri.icon));
						  }
					  }
	
				}
	
	
				// With an email package, the "android.gm" entry joins the extras; without one, it
				// becomes the base intent's component. With neither, the first extra app is
				// promoted to the chooser's main intent and removed from the list so it is not
				// offered twice.
				if (gmailIntent != null){
					
					if (shareSend.getPackage() == null){
						shareSend.setComponent(gmailIntent.getComponent());
					} else {
						extraIntents.add(gmailIntent);
					}
				} else {
					if (shareSend.getPackage() == null && ! extraIntents.isEmpty()){
						shareSend = (Intent) extraIntents.get(0);
						extraIntents.remove(0);
						rv = Intent.createChooser(shareSend, "Share plan using...");
					}
				}
	
				// EXTRA_INITIAL_INTENTS places the labelled intents in the chooser alongside the
				// apps it resolves for the main intent.
				rv.putExtra (Intent.EXTRA_INITIAL_INTENTS,
						(LabeledIntent[]) extraIntents.toArray(new LabeledIntent[extraIntents.size()]));
				
				shareIntent = rv; 
			
			} else {
				rv = shareIntent;
			}
		}
		
		return rv;
	}
	
	/**
	 * Creates a text describing the journey provided 
	 * @param cursor the cursor for the journey legs 
	 * @return a text describing the journey plan
	 */
	private CharSequence buildItineraryText(Cursor cursor) {

		// The text is a header with start, arrival and total duration, then one block per leg with
		// departure, service, a mode sentence, arrival, zones and note.
		StringBuilder itineraryRv = new StringBuilder();
		itineraryRv.append("Here's the route:\n");
		
		Time firstDeparture = new Time();
		// A fresh Time holds the device's default zone. parse3339 can move the Time to UTC when
		// the string carries an offset, so switchTimezone brings each parsed time back to this
		// zone before formatting.
		String itinTimeZone = firstDeparture.timezone;
		// Start comes from column 4 of the first row and arrival from column 5 of the last row; a
		// parse failure just drops that part of the header.
		if (cursor.moveToFirst()){
			try{
				firstDeparture.parse3339(cursor.getString(4));
				itineraryRv.append("\nStart ");
				firstDeparture.switchTimezone(itinTimeZone);
				itineraryRv.append(firstDeparture.format("%H:%M"));
			} catch (Exception e){
				//Error parsing the string
			}
		}
		
		if (cursor.moveToLast()){
			Time destinationTime = new Time();
			try {
				destinationTime.parse3339(cursor.getString(5));
				itineraryRv.append(", arrive ");
				destinationTime.switchTimezone(itinTimeZone);
				itineraryRv.append(destinationTime.format("%H:%M"));
			} catch (Exception e1){
				//error parsing string
			}
			// Example: start 09:10 and arrival 10:25 give 75 minutes, printed as "(1 hour 15
			// mins)"; 60 minutes prints "(1 hour)", and anything under a minute prints "(less than
			// 1 min)".
			long durationMins = (destinationTime.toMillis(true) - firstDeparture
					.toMillis(true)) / (1000 * 60);
			itineraryRv.append(" (");
			long durationHours = durationMins / 60;
			if (durationHours > 0) {
				itineraryRv.append(durationHours).append(durationHours == 1 ? " hour" : " hours");
			}
			durationMins = durationMins % 60;
			if (durationMins == 0) {
				if (durationHours == 0) {
					itineraryRv.append("less than 1 min");
				}
			} else {
				if (durationHours > 0) {
					itineraryRv.append(" ");
				}
				itineraryRv.append(durationMins).append(durationMins == 1 ? " min" : " mins");
			}
			itineraryRv.append(")");
		}
		
		// Rewinds after the moveToLast above so every leg is walked in order; the moveToNext at
		// the end of the loop advances until isAfterLast.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()){
			
			int means = cursor.getInt(2);

		    int transportType = cursor.getInt(3);
		    		
			Time depTime = new Time();
			String depTimeZone = depTime.timezone;
			
			try{
				depTime.parse3339(cursor.getString(4));
				// Step numbers are the cursor position plus one, so the first leg is Step 1; the
				// whole "Step n - Dep." prefix is skipped when column 4 cannot be parsed.
				itineraryRv.append("\n\nStep ").append(cursor.getPosition() + 1).append(" - Dep. ");
				depTime.switchTimezone(depTimeZone);
				itineraryRv.append(depTime.format("%H:%M"));
			} catch (Exception e1){
				//unparseable time
			}
			
			String serviceId = cursor.getString(12);
			// Columns 12 and 20 fall back to columns 13 and 21 when they are null, empty or the
			// placeholder "All Services".
			if ((serviceId == null) || (serviceId.length() == 0) || (serviceId.equals("All Services"))){
				serviceId = cursor.getString(13);
			}
			String operatorName = cursor.getString(20);
			if ((operatorName == null) || (operatorName.length() == 0) || (operatorName.equals("All Services"))){
				operatorName = cursor.getString(21);
			}
			
			itineraryRv.append(" from ");
			   
			String fromName = cursor.getString(6);
	
			itineraryRv.append(serviceId);
			itineraryRv.append("\n");
			// The step template is chosen by means itself when it is 97 or more, otherwise by
			// transportType. It is filled with the from name, column 7, the operator and column 9.
			itineraryRv.append(String.format(getResources()
						.getString(JourneyPlanViewer.modeLabels[JourneyPlanViewer.modeCodes
	    		                                           .get(means >= 97 ? means : transportType)]), 
	    			    		fromName, cursor.getInt(7), operatorName, cursor.getString(9)));
				
			try{
				// depTime is reused for the arrival in column 5, keeping the zone captured for
				// this leg.
				depTime.parse3339(cursor.getString(5));
				depTime.switchTimezone(depTimeZone);
				itineraryRv.append(" (Arr. ");
				itineraryRv.append(depTime.format("%H:%M"));
				itineraryRv.append(")\n");
			} catch (Exception e1){
				//unparseable time
			}
			
			StringBuilder zoneList = new StringBuilder();
			
			// Column 10 is read in three-character groups, and each group starting with 'Z'
			// contributes its third character as a zone; for "Z.1X..Z.4" the list becomes " 1 4".
			CharSequence itin = cursor.getString(10);
			int pos = 0;
			while (pos < itin.length()){
				if (itin.charAt(pos) == 'Z'){
					zoneList.append(" ").append(itin.subSequence(pos+2, pos+3));
				}
				pos += 3;
			}
			
			// The zones line is added only when at least one group matched.
			if (zoneList.length() > 0){
				itineraryRv.append("\n");
				itineraryRv.append(getResources().getString(R.string.text_zones)).append(zoneList);
			}
			
			String note = cursor.getString(8);
			if ((note != null) && (note.length() >0)){
				itineraryRv.append("\nNote: ");
				itineraryRv.append(note);
			}
			
			cursor.moveToNext();
			
		}
		
		itineraryRv.append("\nby UK Bus Scout \nhttps://play.google.com/store/apps/details?id=com.example.busscout&hl=en\n");

		return itineraryRv;
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.itin_viewer_menu, menu);
		return true;
    }
	
    /*
     * (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
	    // Handle item selection
	    switch (item.getItemId()) {
	    // Notes are deleted in the database and the cursor requeried so the list drops them; the
	    // stored share intent is dropped so that the next share leaves them out too.
	    case R.id.menu_delete_notes:
	        StopDatabase.open(getApplicationContext());
	        StopDatabase.deleteNotes(itineraryId);
	    	itineraryCursor.requery();
	    	shareIntent = null;
	        return true;
	    // The map gets a copy of the launching intent, so its extras travel along, plus the
	    // itinerary id; unlike a leg tap, no ITINERARY_LEG is set.
	    case R.id.menu_launch_map:
			Intent intent = new Intent(this.getIntent());
			intent.setClass(getApplicationContext(), MapManager.class);
			intent.setAction("ACTION_JRNY");
			intent.putExtra("eu.obsalin.ITINERARY", itineraryId); 

			startActivity(intent);
	        return true;
	    case R.id.menu_item_share:
	    	startActivity(this.createShareIntent());
	        return true;
	    default:
	        return false;
	    }
	}

	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.stop_list_layout);
		
		// Without the extra, the id defaults to 0 and the query runs with that id.
		itineraryId = getIntent().getLongExtra("eu.obsalin.ITINERARY", 0);
        
        try {
        	StopDatabase.open(getApplicationContext());
        	itineraryCursor = StopDatabase.queryJourneyPlan(itineraryId, -1);

    		if (shareProvider != null){
    			shareProvider.setShareIntent(createShareIntent());
    		}
        } catch (Exception e){
        	// A failure is only logged; itineraryCursor then stays null and the adapter is built
        	// with it.
        	Log.d(logTag, String.valueOf(e.getMessage()));
        }

		ListView list = (ListView) findViewById(android.R.id.list);
		list.setOnItemClickListener(this);
		list.setOnItemLongClickListener(this);
	        
		// The list reads the same cursor object that buildItineraryText walks when sharing.
		list.setAdapter(new ItineraryAdapter(this, this, itineraryCursor));
}

    /* (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemLongClickListener#onItemLongClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public boolean onItemLongClick(AdapterView parent, View v, int position, long id) {
		// Get the item information
        Cursor itemCursor = (Cursor) parent.getAdapter().getItem(position);
        // Values are read by column name from the pressed row and captured as finals for
        // ItemMenuListener, which handles the chosen dialog entry.
        final int  stopId = itemCursor.getInt(itemCursor.getColumnIndex("frowid"));
        final String stopName = itemCursor.getString(itemCursor.getColumnIndex("fDesc1"));
        final String stopType = itemCursor.getString(itemCursor.getColumnIndex("fType"));
        final int stopLat = itemCursor.getInt(itemCursor.getColumnIndex("fLatE6"));
        final int stopLng = itemCursor.getInt(itemCursor.getColumnIndex("fLngE6"));
        final int stopRotation = BalloonOverlayItem.heading(itemCursor.getString(itemCursor.getColumnIndex("fBearing")));
        
        // Rows whose fType starts with 'L' get the pin choice list; all others get the stop choice
        // list.
        new AlertDialog.Builder(this).setTitle(stopName).setItems(
				this.getResources().getStringArray(stopType.charAt(0) == 'L' ? R.array.pinDetailChoices  
														 : R.array.stopDetailChoices), 
				new ItemMenuListener(this, stopType, parent, v, position, id, itemCursor, stopRotation, stopLat, stopLng, stopId, stopName)).show();
        
		// Returning true consumes the long press, so no item click follows it.
		return true;
	}

	@Override
	public final void onTimePicked(Time time, int whichTimePicker) {
		// Acts only when selectedTime already exists; the picked time is stored in departureTime
		// as an RFC 3339 string.
		if (this.selectedTime != null){
			this.selectedTime.set(time);
			this.departureTime = this.selectedTime.format3339(false);
			if ((this.listView != null) && (this.selectedPosition >= 0)){
				//Apply the change
				this.departureTime = this.selectedTime.format3339(false);
				// Re-runs the click on the remembered row so the new departureTime reaches
				// DeparturesListViewer as DATESTR; a null view is passed because onItemClick only
				// uses the adapter.
				this.onItemClick(this.listView, null, this.selectedPosition, 0);
			}
		}
	}



	@Override
	public void onItemClick(AdapterView parent, View v, int position, long databaseHandle) {
		
		Cursor itemCursor = (Cursor) parent.getAdapter().getItem(position);
		String itemType = itemCursor.getString(itemCursor.getColumnIndex("fType"));

		// The leg id from column 0 is sent together with the itinerary id, so MapManager receives
		// both.
		if (itemCursor.getInt(itemCursor.getColumnIndex("Means")) >= 97) {
			//case 1 - it's an itinerary step
			Intent intent = new Intent(this.getIntent());
			intent.setClass(getApplicationContext(), MapManager.class);
			intent.setAction("ACTION_JRNY");
			intent.putExtra("eu.obsalin.ITINERARY", itineraryId);
			intent.putExtra("eu.obsalin.ITINERARY_LEG", itemCursor.getLong(0));

			startActivity(intent);
		} else {
			//case 2 - it's a transport stop (any type that's still supported) 
			if (BalloonOverlayItem.departureTypes.contains(itemType)){
				// Departures are offered only for fType values in
				// BalloonOverlayItem.departureTypes; other stop rows show a toast instead.
				Intent depIntent = new Intent(this, DeparturesListViewer.class);
				depIntent.putExtra("eu.obsalin.STOP_ID", itemCursor.getInt(itemCursor.getColumnIndex("frowid")));
				depIntent.putExtra("eu.obsalin.STOP_NAME", itemCursor.getString(itemCursor.getColumnIndex("fDesc1")));
				depIntent.putExtra("eu.obsalin.STOP_STREET",	itemCursor.getString(itemCursor.getColumnIndex("fDesc2")));
				//Set filter if needed
				String atco = itemCursor.getString(itemCursor.getColumnIndex("tAtco"));
				// For tAtco values starting "910", the departures list also gets a filter, the
				// leg's start time in millis and a destination name.
				if ((atco != null) && (atco.startsWith("910"))){
					
					atco = itemCursor.getString(itemCursor.getColumnIndex("tAtco"));
					//Set the filter
					if ((atco != null) && (atco.startsWith("910"))){
						depIntent.putExtra("eu.obsalin.FILTER", itemCursor.getString(itemCursor.getColumnIndex("tAtco")));
						Time firstDeparture = new Time();
						String itinTimeZone = firstDeparture.timezone;
						try{
							firstDeparture.parse3339(itemCursor.getString(itemCursor.getColumnIndex("l1.StartTime")));
							firstDeparture.switchTimezone(itinTimeZone);
							depIntent.putExtra("eu.obsalin.HDEPTIME", firstDeparture
									.toMillis(true));
							
				    		// The destination is read from column 9 of itineraryCursor at whatever
				    		// row it currently points to.
				    		String destination = itineraryCursor.getString(9);

				    		if (destination.endsWith("Rail Station")){
				    			// Removing 13 characters drops " Rail Station" with its leading
				    			// space, so "Central Rail Station" becomes "Central".
				    			destination = destination.substring(0, destination.length() - 13);
				    		}

							depIntent.putExtra("eu.obsalin.HDEST", destination);
							//In case we didn't set the time from a Picker, use
							//departure time - 1.5 hours (or now, if that is already past)
							//if the departure is in the future, or departure time - 15 minutes
							//if it is in the past
							if (this.departureTime == null){
								Time nowSystem = new Time();
								nowSystem.setToNow();
								
								Time nowTime = new Time();
								nowTime.set(firstDeparture.toMillis(true) - 90 * 60 * 1000);
								if (firstDeparture.after(nowSystem)){
									
									if ((nowTime.before(nowSystem)) && (firstDeparture.after(nowSystem))){
										this.departureTime = nowSystem.format3339(false);
									} else {
										this.departureTime = nowTime.format3339(false);
									}
								} else {
									nowTime.set(firstDeparture.toMillis(true) - 15 * 60 * 1000);
									this.departureTime = nowTime.format3339(false);
								}
							}
						} catch (Exception e1){
							//unparseable time
						}
					}
				}
	    		
	    		// departureTime is cleared once handed over, so a picked or computed time applies
	    		// to one launch only and the next click computes it again.
	    		if (departureTime != null){
	        		depIntent.putExtra("eu.obsalin.DATESTR", departureTime);
	        		departureTime = null;
	    		}
	    		this.startActivity(depIntent);
			} else {
				//Departures not available				
				Toast.makeText(this, R.string.text_departures_not_available, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.widget.ExpandableListView.OnChildClickListener#onChildClick(android.widget.ExpandableListView, android.view.View, int, int, long)
	 */
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		// The child id is passed through as the list position for onItemClick.
		onItemClick(parent, v, Long.valueOf(id).intValue(), id);
		return true;
	}

	/* (non-Javadoc)
	 * @see android.widget.ExpandableListView.OnGroupClickListener#onGroupClick(android.widget.ExpandableListView, android.view.View, int, long)
	 */
	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		//Don't do anything
		return true;
	}

    /* (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public void onDestroy() {
    	// Listeners are detached so the list no longer calls back into the finished activity, and
    	// the cursor opened in onCreate is closed.
    	super.onDestroy();
    	
    	ListView list = (ListView) findViewById(android.R.id.list);
		list.setOnItemClickListener(null);
		list.setOnItemLongClickListener(null);

		if (itineraryCursor != null){
			itineraryCursor.close();
		}
    }

}
