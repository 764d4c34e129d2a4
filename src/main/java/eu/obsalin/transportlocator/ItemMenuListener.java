/*
 * Handles a pick from a stop's detail menu in ItineraryViewer. The picked index is mapped through
 * a resource array to an action code. The actions either change the viewer's selected time and
 * position, open Street View, add a favourite, or open the stop editor or feedback dialog.
 */
package eu.obsalin.transportlocator;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.Time;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

final class ItemMenuListener implements DialogInterface.OnClickListener {
	
	/**
	 * The remaining fields hold the clicked row's context, saved so the chosen action can act on
	 * it later.
	 */
	final ItineraryViewer viewer;
	final String stopType;
	final AdapterView adapter;
	final View view;
	final int position;
	final long itemId;
	final Cursor cursor;
	final int heading;
	final int latitudeE6;
	final int longitudeE6;
	final int stopId;
	final String stopName;
	
	ItemMenuListener(ItineraryViewer viewer, 
			String stopType,
			AdapterView adapter,
			View view,
			int position,
			long itemId,
			Cursor cursor,
			int heading,
			int latitudeE6,
			int longitudeE6,
			int stopId,
			String stopName) {
		this.viewer = viewer;
		this.stopType = stopType;
		this.adapter = adapter;
		this.view = view;
		this.position = position;
		this.itemId = itemId;
		this.cursor = cursor;
		this.heading = heading;
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
		this.stopId = stopId;
		this.stopName = stopName;
	}
	
    public final void onClick(DialogInterface dialog, int item) {
    	
		// A stop type starting with 'L' uses the pin values, otherwise the stop values. The picked
		// index is mapped through this array, and values with no case below do nothing.
		int[] choices = viewer.getResources().getIntArray(stopType.charAt(0) == 'L' 
				? R.array.pinDetailChoiceValues : R.array.stopDetailChoiceValues);
		
    	switch (choices[item]) {
    	
    		// The departure time becomes the current time in RFC 3339 form, and then the normal
    		// item-click path runs as if the row had been tapped.
    		case 0:
    			viewer.selectedTime = new Time();
    			viewer.selectedTime.setToNow();
    			viewer.departureTime = viewer.selectedTime.format3339(false);
    			viewer.onItemClick(adapter, view, position, itemId);    			
    			break;
    		// The adapter and position are saved on the viewer so the picker's callback can find
    		// the row again.
    		case 1:
    			viewer.listView = adapter;
    			viewer.selectedPosition = position;
    			viewer.selectedTime = new Time();
                String orig = viewer.selectedTime.timezone;
                // The row's start time is parsed and then moved back into the device's time zone;
                // on a parse failure selectedTime stays as newly built.
                try {                
                	viewer.selectedTime.parse3339(cursor.getString(cursor.getColumnIndex("l1.StartTime")));
                	viewer.selectedTime.switchTimezone(orig);
                } catch (Exception timef) { }
    			CustomDatePicker tpd = new CustomDatePicker(viewer);
    			tpd.configure(viewer, viewer.selectedTime, viewer, 1);
    			tpd.show();
    			break;                   			
            case 2:
                    	// The heading is taken modulo 8 and scaled to degrees; for example, 3
                    	// gives 135 and 10 gives 90. Coordinates divide by one million, so
                    	// 51500000 becomes 51.5.
                    	int streetViewHeading = ((heading % 8) * 45);
                    	String streetViewUriStr = "google.streetview:cbll="
                    			+ (latitudeE6 / 1E6) + "," + (longitudeE6 / 1E6) 
                    			+ "&cbp=1," + streetViewHeading 
                    			+ ",,-1,10&mz=21";
                    	Uri streetViewUri = Uri.parse(streetViewUriStr);
                    	Intent streetViewIntent = new Intent(Intent.ACTION_VIEW, streetViewUri);
                    	// Without an app that handles the Street View URI, startActivity throws,
                    	// and a toast says so instead.
                    	try {
                    		viewer.startActivity(streetViewIntent);
                    	} catch (Exception noStreetView) {
                    		Toast.makeText(viewer, R.string.message_no_street_view, Toast.LENGTH_SHORT).show();
                    	}
            			break;   
    		case 3:                		   
    			// Any failure while opening the database or adding the favourite shows the
    			// unknown-error toast instead of the success toast.
    			try {
    				StopDatabase.open(viewer.getApplicationContext());
    				StopDatabase.addFavourite(stopId);
    				FavouritesListViewer.markModified();
                    Toast toast = Toast.makeText(viewer, R.string.message_favourite_added, Toast.LENGTH_SHORT);
                    toast.show();
    			} catch (Exception e) {
                    Toast toast = Toast.makeText(viewer, R.string.message_unknown, Toast.LENGTH_SHORT);
                    toast.show();
    			}
    			break;  
    		case 4:
    			
    			Dialog pim = new StopEditorDialog(viewer, stopId);
    			pim.setOnDismissListener(new DetailDismissListener(this));
    			pim.show();
    			
    			break;
    		// The empty stop code makes FeedbackDialog use its plain title, which has only the
    		// stop name.
    		case 6:
    			
    			FeedbackDialog fb = new FeedbackDialog(viewer, "", stopName, null);
    			fb.show();
    			
    			break;
    	} 
    }
    
}
