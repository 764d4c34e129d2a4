// Stand-in for AdRequest of the legacy AdMob SDK (com.google.ads), written for this app.
package com.google.ads;

import android.location.Location;

/** Nothing is ever requested, so the location is not kept. */
public final class AdRequest {
	public void setLocation(Location location) {
	}
}
