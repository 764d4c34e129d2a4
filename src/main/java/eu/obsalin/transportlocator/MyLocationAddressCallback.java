/*
 * Receives the outcome of an address lookup for a map place. A found address is stored against the
 * stop code, and the place is named and shown on the map.
 */
package eu.obsalin.transportlocator;

final class MyLocationAddressCallback implements ResultListener {
    MyLocationAddressCallback(TransportLocator transportlocator, String s, StopOverlayItem p) {
        locator = transportlocator;
        stopCode = s;
        place = p;
    }

    /**
     * i is a status code where 0 means no connection problem, s is the address found or null, and
     * s1 is stored with it.
     */
    @Override
    public final void onResult(int i, String s, String s1) {
        // Any failure here is ignored so the result is still delivered.
        try {
            locator.removeDialog(R.id.DIALOG_SEARHCING_FOR_ADDRESS);
        }
        catch (Exception exception) { }
        // Nothing is shown or stored once the activity is finishing.
        if (!locator.isFinishing()) {
            if (s != null) {
                try {
                    // The database is opened before saving. A failure to store is swallowed, so
                    // the place is still named and shown.
                    StopDatabase.open(locator.getApplicationContext());
                    StopDatabase.saveAddress(stopCode, s, s1);
                }
                catch (Exception exception1) { }
            } else {
                // A null address is shown as the unknown-address text and is not stored.
                s = locator.getResources().getString(R.string.text_unknown_address);
            }
            // The name is set before showStopOnMap, which receives this same object.
            place.name = s;
            locator.showStopOnMap(place, false);
            // The place is shown even on a connection problem; the dialog follows.
            if (i != 0) {
                locator.showDialog(R.id.DIALOG_CONNECTION_PROBLEM);
            }
        }
    }

    final TransportLocator locator;
    final String stopCode;
    final StopOverlayItem place;
}
