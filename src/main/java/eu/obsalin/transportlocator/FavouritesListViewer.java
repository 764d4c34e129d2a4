/*
 * Shows the favourite stops as a sortable list and manages them: the menu opens other screens,
 * clears or deletes favourites, and exports or imports them as a binary file on external storage.
 * Favourites are also added from incoming intents: a VIEW URI whose last segment picks the current
 * location, a stop chosen on the map, a stop id, or a search suggestion row. The current-location
 * path runs requestLocationFix, then onLocationChanged for each fix, then endLocationSearch, then
 * showLocationResult, and these share lastLocation, gpsActive, progressDialog and timeoutTask. A
 * static modified flag, set by markModified, makes the list reload from StopDatabase on the next
 * onResume.
 */
package eu.obsalin.transportlocator;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.Time;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.List;

public class FavouritesListViewer extends StopListViewer implements LocationListener, Callback {
    /**
     * Export reads these columns by position (1 to 5 and 7 to 12), so reordering or inserting
     * entries changes the file format. Pins have no Lines and no Ind; they are read as "", which
     * the file can hold.
     */
    static final String[] favouriteColumns = new String[] {
        "Stops.rowid AS _id",
        "Desc1",
        "Desc2",
        "Type",
        "Bearing",
        "Sequence",
        "0 AS SELECTED",
        "LatE6",
        "LngE6",
        "IFNULL(Lines,'') AS Lines",
        "IFNULL(Ind,'') AS Ind",
        "Atco",
        "Parent"
    };

    /**
     * Both listeners are built with this activity when it is constructed, attached to the list in
     * onCreate and detached again in onDestroy.
     */
    private DropListener sortListener = new FavouriteUpdateListener(this);
    private RemoveListener removeListener = new FavouriteDeleteListener(this);

    /** Set when the favourites change; the list reloads when it is next shown. */
    private static boolean modified = false;

    /**
     * Delay task started by requestLocationFix; onLocationChanged cancels it when a good enough
     * fix ends the search early.
     */
    LocationTimeoutTask timeoutTask;

    /**
     * True only when GPS was among the providers registered by the current location search; it
     * raises the bar for ending the search in onLocationChanged.
     */
    private boolean gpsActive = false;
    /**
     * Kept from onCreateDialog so onLocationChanged can relabel its button and update its text
     * while the search runs; it stays null until that dialog has been created.
     */
    ProgressDialog progressDialog;
    /**
     * Best fix so far: handleUri seeds it from the last known location, onLocationChanged replaces
     * it, and endLocationSearch and the old-location dialog read it.
     */
    Location lastLocation;

    @Override
    public final String getTableName() {
        return "FavStops2";
    }

    @Override
    public final Cursor queryStops() {
        StopDatabase.open(getApplicationContext());

        // The third argument is false only when the activity was started to create a shortcut, and
        // true for every other action, including none.
        return StopDatabase.queryFavourites(favouriteColumns, 0, !Intent.ACTION_CREATE_SHORTCUT.equals(getIntent().getAction()));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.fav_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items not matched below return false, so the framework keeps looking for another handler
        // for them.
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.menu_launch_preferences:
                Intent preferencesIntent = new Intent(getApplicationContext(), Preferences.class);
                startActivity(preferencesIntent);

                break;

            case R.id.menu_launch_map:
                Intent mapIntent = new Intent(getApplicationContext(), MapManager.class);
                mapIntent.setAction("ACTION_STOPS");
                startActivity(mapIntent);

                break;

            case R.id.menu_launch_history:
                Intent historyIntent = new Intent(getApplicationContext(), RecentStopsViewer.class);
                startActivity(historyIntent);

                break;

            case R.id.menu_clear:
                // Id 1 is the clear-all confirmation built in onCreateDialog; the clearing itself
                // is left to ClearFavouritesConfirmListener when Yes is pressed.
                showDialog(1);

                break;

            case R.id.menu_delete:
                showDeleteDialog();

                break;

            case R.id.menu_export:
                exportFavourites();

                break;

            case R.id.menu_import:
                importFavourites();

                break;

            default:
                handled = false;

                break;
        }

        return handled;
    }

    /**
     * Reads the file written by exportFavourites record by record, adds each record through
     * StopDatabase.addImportedFavourite and then reloads the list; a missing file or any read
     * error other than end of file shows the failure message.
     */
    private void importFavourites() {
        if(isStorageMounted()) {
            // Import and export share this directory and file name, so an export replaces the file
            // an import would read.
            File storagePath = Environment.getExternalStoragePublicDirectory("data");
            File aFile = new File(storagePath, "BusScoutFav.dat");
            DataInputStream inputStream = null;

            boolean reading;

            try {
                storagePath.mkdirs();
                inputStream = new DataInputStream(new FileInputStream(aFile));

                StopDatabase.open(getApplicationContext());

                // Reaching the end of the file ends the loop; any other exception ends the import as
                // failed. Records added before that point are kept.
                reading = true;

                // Records are read until the end of the file stops the loop
                while(reading) {
                    try {
                        // Field order must match exportFavourites: Atco, Desc1, Desc2, Type, the
                        // column-4 string, an int, LatE6, LngE6, Lines, Ind and Parent.
                        String atco = inputStream.readUTF();
                        String desc1 = inputStream.readUTF();
                        String desc2 = inputStream.readUTF();
                        String type = inputStream.readUTF();
                        String indic = inputStream.readUTF();

                        // The int written from column 5 (Sequence) is read and dropped, so it is
                        // not passed on to the database.
                        inputStream.readInt();

                        int lat = inputStream.readInt();
                        int lng = inputStream.readInt();
                        String lines = inputStream.readUTF();
                        String ind = inputStream.readUTF();
                        String parent = inputStream.readUTF();

                        // The column-4 string arrives here as indic, next to ind, which came from
                        // the Ind column.
                        StopDatabase.addImportedFavourite(atco, desc1, desc2, type, indic, ind, parent, lines, lat, lng);
                    }
                    catch(EOFException e) {
                        // A file that ends part way through a record also lands here: that partial
                        // record is dropped and the import still reports success.
                        reading = false;
                    }
                }

                // Closed here on success; the catch below closes it when anything fails.
                inputStream.close();

                // Reload so the rows just added appear in the list.
                reloadCursor();
                Toast.makeText(this, "Import complete", Toast.LENGTH_SHORT).show();
            }
            catch(Exception e) {
                try {
                    if(inputStream != null) inputStream.close();
                }
                catch(Exception e2) {}

                Toast.makeText(this, "Import failed", Toast.LENGTH_SHORT).show();
            }
        }
        else {
            Toast.makeText(this, R.string.message_no_storage_media_available, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Writes every row of the current list cursor, in cursor order, as one fixed sequence of
     * writeUTF and writeInt calls per record.
     */
    private void exportFavourites() {
        if(isStorageMounted()) {
            File storagePath = Environment.getExternalStoragePublicDirectory("data");
            File aFile = new File(storagePath, "BusScoutFav.dat");
            DataOutputStream outputStream = null;

            try {
                storagePath.mkdirs();
                // Opening the stream empties any earlier export before the first record is
                // written.
                outputStream = new DataOutputStream(new FileOutputStream(aFile));

                // The cursor belongs to the list; it is rewound to before the first row here and
                // again after the loop, so its position is left as it was found.
                cursor.moveToPosition(-1);

                while(cursor.moveToNext()) {
                    // Column 11 is Atco, written first so each record starts with the stop code;
                    // an empty list gives an empty file.
                    outputStream.writeUTF(cursor.getString(11));
                    outputStream.writeUTF(cursor.getString(1));
                    outputStream.writeUTF(cursor.getString(2));
                    outputStream.writeUTF(cursor.getString(3));
                    outputStream.writeUTF(cursor.getString(4));
                    // Columns 5, 7 and 8 (Sequence, LatE6, LngE6) are the only int fields; column
                    // 6, SELECTED, is skipped.
                    outputStream.writeInt(cursor.getInt(5));
                    outputStream.writeInt(cursor.getInt(7));
                    outputStream.writeInt(cursor.getInt(8));
                    outputStream.writeUTF(cursor.getString(9));
                    outputStream.writeUTF(cursor.getString(10));
                    outputStream.writeUTF(cursor.getString(12));
                }

                outputStream.close();
                cursor.moveToPosition(-1);

                Toast.makeText(this, "export complete", Toast.LENGTH_SHORT).show();
            }
            catch(Exception e) {
                try {
                    if(outputStream != null) outputStream.close();
                }
                catch(Exception e2) {}

                Toast.makeText(this, "export failed", Toast.LENGTH_SHORT).show();
            }
        }
        else {
            Toast.makeText(this, R.string.message_no_storage_media_available, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * True for writable and read-only mounts alike; any other state makes both import and export
     * show the no-storage message.
     */
    private static boolean isStorageMounted() {
		String aState = Environment.getExternalStorageState();

        if(Environment.MEDIA_MOUNTED.equals(aState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(aState))
            return true;
        return false;
	}

    @Override
    public Dialog onCreateDialog(int id) {
        Dialog d = null;

        switch(id) {
            case 1:
                // Shown from the clear menu item through showDialog(1).
                d = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.title_warning)
                .setMessage(R.string.message_confirm_delete_fav)
                .setPositiveButton(R.string.option_yes, new ClearFavouritesConfirmListener(this))
                .setNegativeButton(R.string.option_cancel, null)
                .create();

                break;

            case R.id.DIALOG_NO_LOCATION:
                d = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.title_warning)
                .setMessage(R.string.message_no_location)
                .setPositiveButton(R.string.option_check_settings, new LocationSettingsListener(this))
                .setNegativeButton(R.string.option_cancel, null)
                .create();

                break;

            case R.id.DIALOG_SEARHCING_FOR_ADDRESS:
                // Spinner shown while an address search or geocode runs; the last two arguments
                // make it indeterminate and cancelable.
                d = ProgressDialog.show(this, "", getResources().getString(R.string.message_searching_for_address), true, true);

                break;

            case R.id.DIALOG_CLEARING:
                d = ProgressDialog.show(this, "", getResources().getString(R.string.message_clearing), true, true);

                break;

            case R.id.DIALOG_SEARCHING_FOR_LOCATION:
                // Built by hand rather than with ProgressDialog.show so the field can keep it and
                // a button can be added before it is shown.
                progressDialog = new ProgressDialog(this);
                progressDialog.setIndeterminate(true);
                progressDialog.setMessage(getResources().getString(R.string.message_searching_for_location));
                // This single-button setButton form sets the positive button, which is the one
                // onLocationChanged relabels with the accept text.
                progressDialog.setButton(getResources().getString(R.string.option_cancel), new FavouritesSearchCancelListener(this));
                d = progressDialog;

                break;

            case R.id.DIALOG_OLD_LOCATION:
                // The message uses lastLocation as it is when this dialog is created; the Yes
                // choice goes to FavouritesRetryListener.
                d = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.title_warning)
                .setMessage(JourneyPlanViewer.oldLocationMessage(getResources(), lastLocation))
                .setPositiveButton(R.string.option_yes, new FavouritesRetryListener(this))
                .setNeutralButton(R.string.option_check_settings, new LocationSettingsListener(this))
                .setNegativeButton(R.string.option_cancel, null)
                .create();

                break;

            case R.id.DIALOG_CONNECTION_PROBLEM:
                d = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.title_warning)
                .setMessage(R.string.message_no_internet)
                .setPositiveButton(R.string.option_check_settings, new WirelessSettingsDialogListener(this))
                .setNegativeButton(R.string.option_cancel, null)
                .create();

                break;

            default:
                d = new AlertDialog.Builder(this)
                    .setTitle(R.string.title_warning)
                    .setMessage(R.string.message_unknown)
                    .setNegativeButton(R.string.option_cancel, null)
                    .create();

                break;
        }

        return d;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The view with id android.R.id.list must be a SortableListView or this cast throws.
        SortableListView lv = (SortableListView) findViewById(android.R.id.list);

        lv.setSortListener(sortListener);
        lv.setRemoveListener(removeListener);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The flag is static, so a change marked from any screen reaches this activity; it is
        // cleared before reloading so one change causes one reload.
        if(modified) {
            modified = false;
            reloadCursor();
        }
    }

    /**
     * Called wherever a favourite is added, moved or removed.
     */
    static void markModified() {
        modified = true;
    }

    @Override
    public void onDestroy() {
        // Detaching the listeners drops the list view's references to them before the activity is
        // destroyed; the null check covers a missing list view.
        SortableListView lv = (SortableListView) findViewById(android.R.id.list);

        if(lv != null) {
            lv.setSortListener(null);
            lv.setRemoveListener(null);
        }

        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // VIEW intents carry a favourite URI, decoded by handleUri.
        if(Intent.ACTION_VIEW.equals(intent.getAction())) {
            handleUri(intent.getData());
        }
        else if(Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);

            // The query text goes to AddressSearchTask, not into this URI; the URI names the
            // provider's favourites search path, capped at 50 results.
            Uri uri = Uri.parse("content://" + getString(R.string.search_authority)
                    + "/fv/search_suggest_query?limit=50");

            // The address-search spinner is shown before the task starts.
            showDialog(R.id.DIALOG_SEARHCING_FOR_ADDRESS);
            new AddressSearchTask(this, uri, query).execute();
        }
    }

    @Override
    public boolean onSearchRequested() {
        SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
        // Opens the search bar seeded with a single selected space, as a local search for this
        // activity's component.
        searchManager.startSearch(" ", true, getComponentName(),
                null, false);

        return super.onSearchRequested();
    }

    final void handleUri(Uri uri) {
        String segment = uri.getLastPathSegment();

        if(segment.equals("I")) {
            final LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            lastLocation = LocationOverlay.findBestLastLocation(locationManager);

            // No last known fix, or one older than 10,000 ms, starts a new search; a fix taken 12
            // s ago is too old, while one taken 4 s ago is used at once.
            if(lastLocation == null) {
                requestLocationFix(locationManager);
            }
            else if(lastLocation.getTime() < System.currentTimeMillis() - 10000) {
                requestLocationFix(locationManager);
            }
            else {
                showLocationResult(lastLocation);
            }
        }
        else if(segment.equals("M")) {
            Intent intent = new Intent(getApplicationContext(), MapManager.class);

            intent.setAction("ACTION_CHOOSE");
            // Request code 0 routes the chosen stop back through onActivityResult.
            startActivityForResult(intent, 0);
        }
        else if(segment.startsWith("R", 0) || segment.startsWith("S", 0)) {
            StopDatabase.open(getApplicationContext());

            try {
                // For "S123" the id is 123; a segment that does not parse is ignored, and the list
                // is still reloaded.
                int stopId = Integer.valueOf(segment.substring(1)).intValue();

                StopDatabase.addFavourite(stopId);
            }
            catch(Exception e) {}

            reloadCursor();
        }
        else {
            // The URI is queried as a content provider row holding LATITUDE, LONGITUDE and the two
            // suggestion text columns; only the first row is used, and an empty result adds
            // nothing.
            ContentResolver resolver = getContentResolver();
            Cursor aCursor = resolver.query(uri, null, null, null, null);

            if(aCursor.getCount() > 0) {
                aCursor.moveToFirst();

                int lat = aCursor.getInt(aCursor.getColumnIndex("LATITUDE"));
                int lng = aCursor.getInt(aCursor.getColumnIndex("LONGITUDE"));
                String desc1 = aCursor.getString(aCursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
                String desc2 = aCursor.getString(aCursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2));
                // The two coordinates are joined without a separator, so lat 51500000 and lng
                // -120000 give "L151500000-120000", the same form showLocationResult builds.
                String atco = "L1" + lat + lng;

                try {
                    StopDatabase.open(getApplicationContext());

                    // insertStop's id is passed straight to addFavourite; an exception from either
                    // is swallowed and the list is reloaded regardless.
                    StopDatabase.addFavourite(StopDatabase.insertStop(atco, desc1, desc2, lat, lng, "F", "L1", "", null, null, true));
                }
                catch(Exception e) {}
            }

            aCursor.close();
            reloadCursor();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 0, the map chooser started by handleUri, is handled.
        if(resultCode == RESULT_OK) {
            switch(requestCode) {
                case 0:
                    // A result without the extra gives -1 and is treated like no choice.
                    int stopId = data.getIntExtra("eu.obsalin.STOP_ID", -1);

                    if(stopId >= 0) {
                        try {
                            StopDatabase.open(getApplicationContext());

                            StopDatabase.addFavourite(stopId);
                            reloadCursor();
                        }
                        catch(Exception e) {}

                        // This break leaves the switch once the favourite is added, so the search
                        // below runs only when no valid stop id came back.
                        break;
                    }

                    onSearchRequested();

                    break;
            }
        }
        else {
            // A cancelled map choice also falls back to the search bar.
            switch(requestCode) {
                case 0:
                    onSearchRequested();

                    break;
            }
        }
    }

    /**
     * Shows the searching dialog, then registers this listener with every enabled provider using
     * zero minimum time and distance, so each fix a provider produces reaches onLocationChanged.
     */
    private void requestLocationFix(LocationManager aManager) {
        showDialog(R.id.DIALOG_SEARCHING_FOR_LOCATION);
        gpsActive = false;

        List<String> providers = aManager.getProviders(true);
        Iterator<String> i = providers.iterator();
        String provider = null;
        int n = 0;

        while(i.hasNext()) {
            provider = i.next();
            aManager.requestLocationUpdates(provider, 0, 0, this);

            // gpsActive is reset above and set here only when GPS is among the enabled providers.
            if(provider.equals(LocationManager.GPS_PROVIDER)) {
                gpsActive = true;
            }

            n++;
        }

        // Without a usable provider there is nothing to wait for
        if(n == 0 || (n == 1 && provider.equals(LocationManager.PASSIVE_PROVIDER))) {
            // When only the passive provider is enabled, n is 1 and the search ends at once, so
            // endLocationSearch decides from whatever lastLocation already holds.
            endLocationSearch();
        }
        else {
            // A new task for each search; the field lets onLocationChanged cancel it.
            timeoutTask = new LocationTimeoutTask();

            // When the task completes, endLocationSearch runs as this activity's Callback.
            timeoutTask.setListener(this);
            // On the pool, so that its 30 s wait does not hold up the other background tasks.
            timeoutTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[] {0, 30000});
        }
    }

    /**
     * Ends a location search whichever path called it: stops updates to this listener, removes the
     * searching dialog so it is rebuilt next time, then picks the same three outcomes as
     * handleUri, with dialogs in place of a new search.
     */
    @Override
    public final void endLocationSearch() {
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);

        try {
            removeDialog(R.id.DIALOG_SEARCHING_FOR_LOCATION);
        }
        catch(Exception e) {}

        // No dialog or geocode is started while the activity is finishing.
        if(!isFinishing()) {
            if(lastLocation == null) {
                showDialog(R.id.DIALOG_NO_LOCATION);
            }
            else if(lastLocation.getTime() < System.currentTimeMillis() - 10000) {
                showDialog(R.id.DIALOG_OLD_LOCATION);
            }
            else {
                showLocationResult(lastLocation);
            }
        }
    }

    /**
     * Decides whether each incoming fix replaces lastLocation and whether it is good enough to end
     * the search; with no lastLocation, its accuracy and time both count as 0.
     */
    @Override
    public void onLocationChanged(Location aLocation) {
        float acc = aLocation.getAccuracy();
        long time = aLocation.getTime();
        float accLast = lastLocation == null ? 0 : lastLocation.getAccuracy();
        long timeLast = lastLocation == null ? 0 : lastLocation.getTime();

        // Keep the new fix if it is better or fresher than the last one
        if(lastLocation == null
                || aLocation.getProvider().equals(lastLocation.getProvider())
                || (accLast == 0 && acc > 0)
                || (acc > 0 && acc < accLast && time > timeLast - 10000)
                || (acc == accLast && time > timeLast)
                || (timeLast < System.currentTimeMillis() - 10000
                        && time > timeLast + 10000
                        && time > System.currentTimeMillis() - 10000)) {
            // For example, with a last fix accurate to 40 m, a new 20 m fix taken 3 s earlier is
            // kept, since 20 < 40 and it is within 10 s; a fix from the same provider as the last
            // one is always kept.
            lastLocation = aLocation;

            // Without GPS, any fix under 1000 m ends the search; with GPS enabled only a GPS fix
            // under 50 m does, so a 200 m network fix just updates the dialog.
            if((!gpsActive && aLocation.hasAccuracy() && aLocation.getAccuracy() < 1000)
                    || (aLocation.getProvider().equals(LocationManager.GPS_PROVIDER)
                            && aLocation.hasAccuracy()
                            && aLocation.getAccuracy() < 50)) {
                // The delay task is cancelled so that endLocationSearch does not run a second time when it
                // completes.
                if(timeoutTask != null) {
                    timeoutTask.cancel(true);
                }

                endLocationSearch();
            }
            else if(progressDialog != null) {
                // Once any fix is held, the cancel button is relabelled with the accept text, and
                // the message shows the accuracy in whole metres, so 12.7 m shows as 12.
                progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(R.string.option_accept);

                if(aLocation.hasAccuracy()) {
                    progressDialog.setMessage(String.format(getResources().getString(R.string.text_location_obtained), (int) aLocation.getAccuracy()));
                }
                else {
                    progressDialog.setMessage(getResources().getString(R.string.text_location_rough));
                }
            }
        }
    }

    /**
     * The remaining LocationListener callbacks have no work to do here.
     */
    @Override
    public void onProviderDisabled(String provider) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    /**
     * Adds the given fix as a favourite and starts a reverse geocode for it; the stop is stored at
     * once with the unknown-address text as Desc1.
     */
    void showLocationResult(Location aLocation) {
        // Degrees become microdegrees, truncated toward zero, so 51.5074 gives 51507400.
        int lat = (int) (aLocation.getLatitude() * 1e6);
        int lng = (int) (aLocation.getLongitude() * 1e6);
        Time date = new Time();

        date.set(aLocation.getTime());

        String atco = "L1" + lat + lng;
        // The resource string is used as a Time.format pattern applied to the fix time.
        String desc2 = date.format(getResources().getString(R.string.text_your_location));
        GeocodeTask geocoderTask = new GeocodeTask();

        showDialog(R.id.DIALOG_SEARHCING_FOR_ADDRESS);

        // The callback gets the same atco and desc2 used for the row stored below.
        geocoderTask.setListener(new GeocoderResultCallback(this, atco, desc2));
        geocoderTask.execute(getApplicationContext(), lat, lng);

        try {
            StopDatabase.open(getApplicationContext());

            StopDatabase.addFavourite(StopDatabase.insertStop(atco, getResources().getString(R.string.text_unknown_address), desc2, lat, lng, "F", "L1", "", null, null, true));
        }
        catch(Exception e) {}

        // Reload so the new favourite shows even before the geocode returns.
        reloadCursor();
    }
}
