/*
 * Parcelable.Creator that Android uses to rebuild a ParcelableRouteOverlay from a parcel and to
 * allocate typed arrays of it.
 */
package eu.obsalin.transportlocator;

import android.os.Parcel;
import android.os.Parcelable;

final class ParcelableRouteOverlayCreator implements Parcelable.Creator {

    ParcelableRouteOverlayCreator() {
        super();
    }

    public final Object createFromParcel(final Parcel parcel) {
        return new ParcelableRouteOverlay(parcel, (byte)0);
    }

    public final Object[] newArray(final int n) {
        return new ParcelableRouteOverlay[n];
    }
}
