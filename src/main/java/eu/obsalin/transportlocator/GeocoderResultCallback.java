package eu.obsalin.transportlocator;

final class GeocoderResultCallback implements ResultListener {

	final FavouritesListViewer viewer;
	final String key;
	final String extra;
	
	GeocoderResultCallback(FavouritesListViewer viewer, String key, String extra) {
		this.viewer = viewer;
		this.key = key;
		this.extra = extra;
	}
	
	/**
	 * The progress dialog is removed even when finishing. stopCode 0 stores the address; any other
	 * value shows the connection-problem dialog.
	 */
	public final void onResult(int stopCode, String name, String address) {
		
		try {
			viewer.removeDialog(R.id.DIALOG_SEARHCING_FOR_ADDRESS);
		} catch (Exception dne) {}
		
		if (!viewer.isFinishing()) {

			if (stopCode == 0) {                		
				try {
					StopDatabase.open(viewer.getApplicationContext());
					// Store errors are swallowed; the list reloads either way.
					StopDatabase.saveAddress(key, name, extra);
				} catch (Exception e) {}
			} else {
				viewer.showDialog(R.id.DIALOG_CONNECTION_PROBLEM);
			}
		
			viewer.reloadCursor();
		}	
		
	}

}
