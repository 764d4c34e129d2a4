/*
 * Applies the result of an address lookup for a stop. It closes the searching dialog, stores the
 * address in the stop database when status is 0, and gives that address as the name of the stop
 * being edited. The from and to buttons are refreshed at the end, even while the activity is
 * finishing.
 */
package eu.obsalin.transportlocator;

final class AddressLookupCallback implements ResultListener {
    final JourneyPlanViewer viewer;
    final String stopCode;
    final String details;

    AddressLookupCallback(JourneyPlanViewer viewer, String stopCode, String details) {
        this.viewer = viewer;
        this.stopCode = stopCode;
        this.details = details;
    }

    @Override
    public final void onResult(int status, String address, String info) {
        try {
            // Any exception from removing the dialog is ignored, so the result is still applied.
            viewer.removeDialog(R.id.DIALOG_SEARHCING_FOR_ADDRESS);
        } catch (Exception e) {
            // eat this
        }

        if (!viewer.isFinishing()) {
            // A null or empty address becomes the unknown-address text before it is saved or
            // shown.
            if (address == null || address.length() == 0) {
                address = viewer.getString(R.string.text_unknown_address);
            }

            switch (status) {
                // Only status 0 stores the address, and a failure to open or write the database is
                // ignored.
                case 0:
                    try {
                        StopDatabase.open(viewer.getApplicationContext());
                        StopDatabase.saveAddress(stopCode, address, details);
                    } catch (Exception e) {
                        // eat this
                    }
                    break;
                default:
                    break;
            }

            if (address != null) {
                // The from stop is renamed when editingFrom is set and the stop exists; otherwise
                // the to stop is renamed, if present.
                if (viewer.editingFrom && viewer.fromStop != null) {
                    viewer.fromStop.name = address;
                } else if (viewer.toStop != null) {
                    viewer.toStop.name = address;
                }
            }
        }

        viewer.updateFromButton(false);
        viewer.updateToButton(false);
    }
}
