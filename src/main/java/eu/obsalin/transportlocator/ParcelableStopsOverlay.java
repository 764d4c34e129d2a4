/*
 * Marks a stops layer in a saved overlay list; only its type matters when it is read back.
 */
package eu.obsalin.transportlocator;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stands for a stops layer (PinOverlay) among TransportLocator's saved overlays. It holds nothing:
 * the layer is made again and reads its stops from the database.
 */
public final class ParcelableStopsOverlay implements Parcelable {

	public static final Parcelable.Creator CREATOR = new ParcelableStopsOverlayCreator();

	ParcelableStopsOverlay() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes nothing, so the creator must read nothing back.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
	}
}
