/*
 * Parcelable.Creator for ParcelableStopsOverlay. createFromParcel never reads the parcel and
 * returns a newly constructed overlay.
 */
package eu.obsalin.transportlocator;

import android.os.Parcel;
import android.os.Parcelable;

final class ParcelableStopsOverlayCreator implements Parcelable.Creator {
    ParcelableStopsOverlayCreator() {
        super();
    }

    public final Object createFromParcel(final Parcel parcel) {
        return new ParcelableStopsOverlay();
    }

    public final Object[] newArray(final int n) {
        return new ParcelableStopsOverlay[n];
    }
}
