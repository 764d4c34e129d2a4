/*
 * Clears the favourites through StopDatabase on a worker thread, showing the clearing dialog
 * before the work and then reloading the list and showing a toast after it.
 */
package eu.obsalin.transportlocator;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

final class ClearFavouritesTask extends AsyncTask {

	final ClearFavouritesConfirmListener parent;
	
	ClearFavouritesTask(ClearFavouritesConfirmListener parent) {
		this.parent = parent;
	}
	
    protected final Integer doInBackground(Object[] args) {
        return clearFavourites();
    }
 
    protected final void onPostExecute(Object result) {
        // A value above 0 picks the pins-remaining message, 0 the plain cleared message, and -1
        // after a failure the unknown-error message.
        Integer preRem = (Integer)result;
      	// The favourites list is marked as modified even when the activity is finishing, so other
      	// screens still see the change.
      	FavouritesListViewer.markModified();
      	try {
      		// Removing the dialog is tried before the finishing check, and a failure to remove it
      		// is ignored.
      		parent.viewer.removeDialog(R.id.DIALOG_CLEARING);
      	} catch (Exception dne) {}
      	if (!parent.viewer.isFinishing()) {
      		parent.viewer.reloadCursor();
            Toast toast = Toast.makeText(parent.viewer, (preRem < 0 ? R.string.message_unknown : preRem > 0 ? R.string.message_pins_cleared_rem : R.string.message_clear_favourites), Toast.LENGTH_LONG);
            toast.show();      		
      	}
    }
    
    protected final void onPreExecute() {

    	parent.viewer.showDialog(R.id.DIALOG_CLEARING);
    	
    }
 
    private final Integer clearFavourites() {
    	// Stays -1 if opening the database or clearing throws, which picks the unknown-error toast
    	// in onPostExecute.
    	int rem = -1;
    	try {
	  		StopDatabase.open(parent.viewer.getApplicationContext());
	  		rem = StopDatabase.clearFavourites();
    	} catch (Exception e) {
            Log.d(parent.viewer.getClass().getName(), String.valueOf(e.getMessage()));
    	}
    	return rem;
    }
	
}
