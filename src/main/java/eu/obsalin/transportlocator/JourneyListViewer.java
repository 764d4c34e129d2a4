/*
 * Lists saved journeys from StopDatabase and lets the user open, pick, clear or delete them.
 * journeysCursor is the shared state: loadJourneys fills it, JourneyListAdapter shows it, and
 * after a clear or delete it is reloaded and swapped in with changeCursor. A tap returns the
 * journey id to the caller when the activity was started with ACTION_CHOOSE, and otherwise opens
 * JourneyPlanViewer. Deleting takes two steps: showDeleteDialog builds labels and flags from the
 * cursor's rows, and its positive button passes those flags to deleteCheckedJourneys, which walks
 * the same rows in the same order.
 */
package eu.obsalin.transportlocator;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;

import java.text.DateFormat;

public class JourneyListViewer extends ActionBarActivity implements AdapterView.OnItemClickListener {

	protected Cursor journeysCursor = null;

	CursorAdapter listAdapter = null;

    /**
     * itemLabels and checkedItems are parallel arrays indexed by cursor row, rebuilt each time the
     * delete dialog opens.
     */
    String itemLabels[] = null;

    boolean checkedItems[] = null;

    DateFormat dateFormat;
    
    DateFormat timeFormat;

    Resources resources;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.jp_list_menu, menu);
    	return super.onCreateOptionsMenu(menu);
    }
	
    /*
	 * (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;

	    // Handle item selection
	    switch (item.getItemId()) {
	    case R.id.menu_launch_preferences:
			Intent preferencesIntent = new Intent(getApplicationContext(), Preferences.class);
			startActivity(preferencesIntent);
	    	break;
	    case R.id.menu_launch_map:
			Intent intent = new Intent(this.getIntent());
			intent.setClass(getApplicationContext(), MapManager.class);
			intent.setAction("ACTION_STOPS");
			
			startActivity(intent);
	        break;
	    case R.id.menu_clear:
	        try{
	        	StopDatabase.open(getApplicationContext());
	        	StopDatabase.clearJourneys();
	            // If clearJourneys throws, the reload and changeCursor are skipped and the list
	            // keeps its old rows.
	            journeysCursor = loadJourneys();

	            // changeCursor closes the cursor it replaces, so onDestroy only has to close the
	            // current one.
	            listAdapter.changeCursor(journeysCursor);
	        } catch (Exception e){
	        	
	        }
	        break;
	    case R.id.menu_delete:
	    	showDeleteDialog();
	        break;
        // Unhandled items return false so the framework can route them further.
        default:
         	retVal = false;
	    }
	    
	    return retVal;
	}

		/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.stop_list_layout);
        
        ListView list = (ListView) findViewById(android.R.id.list);
        list.setOnItemClickListener(this);
        
    	// The adapter starts without data and receives the cursor once it is loaded, so a failed
    	// load leaves an empty list rather than no adapter.
    	listAdapter = new JourneyListAdapter(this, this);
        list.setAdapter(listAdapter);
 
        try {
            this.journeysCursor = loadJourneys();

            listAdapter.changeCursor(this.journeysCursor);
            list.invalidate();
        } catch (Exception e){
        	Log.d("JourneyListViewer", String.valueOf(e.getMessage()));
        }
    }
    
    /*
     * open the database and retrieve the journeys 
     */
    private Cursor loadJourneys(){
    	// Returns null when opening or querying the database throws.
    	Cursor retValue = null;
    	try {
	    	StopDatabase.open(getApplicationContext());
	    	retValue = StopDatabase.getJourneys();            
    	} catch (Exception e){

    	}
    	return retValue;
    }

    /**
     * Deletes all journeys that are 'true' in the array of booleans.
     * 
     * @param deleteList
     *            - the cursor to browse through for eliminating id. It must
     *            contain an _id column.
     * @param checkedItems
     *            - the boolean array indicating whether each item should be
     *            deleted or not.
     */
    public final void deleteCheckedJourneys(Cursor deleteList,
    		boolean checkedItems[]) {
    	// Positioning before the first row lets moveToNext start on row 0, keeping i equal to the
    	// row index; checkedItems needs at least as many entries as the cursor has rows.
    	deleteList.moveToPosition(-1);
    	int i = 0;
    	while (deleteList.moveToNext()) {
    		if (checkedItems[i]) {
    			int journeyId = deleteList.getInt(deleteList
    					.getColumnIndex("_id"));
    			StopDatabase.open(getApplicationContext());
    			StopDatabase.deleteJourney(journeyId);
    		}
    		i++;
    	}
    }

	/* (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView parent, View v, int position, long id) {
		
		// Column 0 of the tapped row is taken as the journey id for both outcomes below.
		long databaseHandle = ((Cursor)parent.getAdapter().getItem(position)).getLong(0);
		
		// Chosen for the planner that started this list: the journey goes back as the result.
		if ("ACTION_CHOOSE".equals(getIntent().getAction())) {
			// The result carries the id under eu.obsalin.JOURNEY_ID, and finish hands control back
			// to the starting activity.
			Intent result = new Intent();
			result.putExtra("eu.obsalin.JOURNEY_ID", databaseHandle);
			setResult(RESULT_OK, result);
			finish();
			return;
		}

		Intent intent = new Intent(this.getApplicationContext(), JourneyPlanViewer.class);
		intent.setAction("ACTION_NEW");
		intent.putExtra("eu.obsalin.JOURNEY_ID", databaseHandle);
		this.startActivity(intent);
	}

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	
        if (journeysCursor != null){
            journeysCursor.close();
        }
    }

    /**
	 * Display the dialog for selecting journeys to be deleted
	 */
	private void showDeleteDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(
				R.string.text_select_journeys).setCancelable(true);

		builder.setPositiveButton(R.string.menu_delete,
				new DialogInterface.OnClickListener() {

					/*
					 * (non-Javadoc)
					 * 
					 * @see
					 * android.content.DialogInterface.OnClickListener#onClick
					 * (android.content.DialogInterface, int)
					 */
					public void onClick(DialogInterface dialog, int arg1) {
						// Delete the locations checked
						deleteCheckedJourneys(journeysCursor, checkedItems);
						// Data has changed need to re-query and
						// re-adapt.
						journeysCursor = loadJourneys();

						// The reloaded cursor replaces the one deleteCheckedJourneys walked, which
						// changeCursor then closes.
						listAdapter.changeCursor(journeysCursor);
					}
				});
		builder.setNegativeButton(R.string.option_cancel, 
				 new DialogInterface.OnClickListener() {

					/* (non-Javadoc)
					 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
					 */
					public void onClick(DialogInterface dialog, int arg1) {
						// Dismiss the dialog
						dialog.dismiss();
					}
				});
		
		// Example: with three journeys and only the second ticked, the flags are {false, true,
		// false}, so only row 1's _id is deleted; every flag starts false, so unticked rows are
		// kept.
		itemLabels = new String[journeysCursor.getCount()];
		checkedItems = new boolean[itemLabels.length];
		
		for (int i = 0; i < itemLabels.length; i++){
			journeysCursor.moveToPosition(i);
			// Each label joins fDesc1, the text_to string and tDesc1 with spaces, read at the same
			// row index as its flag.
			itemLabels[i] = journeysCursor.getString(journeysCursor.getColumnIndex("fDesc1")) + " " 
							+ getResources().getString(R.string.text_to) + " "
							+ journeysCursor.getString(journeysCursor.getColumnIndex("tDesc1"));
		}
		builder.setMultiChoiceItems(itemLabels, checkedItems, new DialogInterface.OnMultiChoiceClickListener(){
			/*
			 * (non-Javadoc)
			 * @see
			 * android.content.DialogInterface.OnMultiChoiceClickListener#onClick
			 * (android.content.DialogInterface, int, boolean)
			 */
			public void onClick(DialogInterface dialog, int which,
					boolean isChecked) {
				checkedItems[which] = isChecked;
			}
		});

		//Finally display 
		builder.show();
		
	}

}
