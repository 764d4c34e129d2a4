// Stand-in for MapActivity of the Google Maps add-on (com.google.android.maps), written for this app.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}
