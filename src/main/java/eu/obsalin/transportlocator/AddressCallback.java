/*
 * Applies the result of a reverse-geocoding lookup started for one stop marker. The progress
 * dialog is removed first, then a zero result saves the address to the stop database (for stops
 * with a non-negative id) and copies it onto the marker, reselecting it to refresh its balloon
 * when asked; a non-zero result shows a connection-problem dialog instead.
 */
package eu.obsalin.transportlocator;

final class AddressCallback implements ResultListener {

    final StopOverlay overlay;
    final StopOverlayItem item;
    final boolean select;

    AddressCallback(StopOverlay host, StopOverlayItem it, boolean select) {
        this.overlay = host;
        this.item = it;
        this.select = select;
    }

    @Override
    public final void onResult(int result, String address, String postcode) {

                try
                {
                    // Any exception while removing the progress dialog is ignored so the result is
                    // still applied.
                    overlay.activity.removeDialog(R.id.DIALOG_SEARHCING_FOR_ADDRESS);
                } catch (Exception ex) { }

                // When the activity is finishing, nothing is updated and no dialog is shown.
                if (overlay.activity.isFinishing())
                {
                    // activity is closing; nothing left to update
                }
                else if (result == 0)
                {
                    // save address to db
                    if (item.stopId >= 0) {
                        try {
                            StopDatabase.open(overlay.activity.getApplicationContext());
                            // A database failure is swallowed; the marker still gets the address
                            // below.
                            StopDatabase.saveAddress(item.stopCode, address, postcode);
                        } catch (Exception ex) {
                        }
                    }

                    // store address with stop
                    item.name = address;
                    // The postcode is kept in the street field.
                    item.street = postcode;

                    if (select)
                    {
                        // refresh popup
                        overlay.activity.stopsOverlay.selectItem(item);
                    }
                }
                else
                {
                    overlay.activity.showDialog(R.id.DIALOG_CONNECTION_PROBLEM);
                }
            }
}
