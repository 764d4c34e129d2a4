package eu.obsalin.transportlocator;

final class GeocoderResultCallback implements ResultListener {

	final FavouritesListViewer viewer;
	final String atco;
	final String desc2;
	
	GeocoderResultCallback(FavouritesListViewer viewer, String atco, String desc2) {
		this.viewer = viewer;
		this.atco = atco;
		this.desc2 = desc2;
	}
	
	/**
	 * The progress dialog is removed even when finishing. status 0 stores the address; any other
	 * value shows the connection-problem dialog.
	 */
	public final void onResult(int status, String name, String address) {
		
		try {
			viewer.removeDialog(R.id.DIALOG_SEARHCING_FOR_ADDRESS);
		} catch (Exception dne) {}
		
		if (!viewer.isFinishing()) {

			if (status == 0) {                		
				try {
					StopDatabase.open(viewer.getApplicationContext());
					// Store errors are swallowed; the list reloads either way.
					StopDatabase.saveAddress(atco, name, desc2);
				} catch (Exception e) {}
			} else {
				viewer.showDialog(R.id.DIALOG_CONNECTION_PROBLEM);
			}
		
			viewer.reloadCursor();
		}	
		
	}

}
