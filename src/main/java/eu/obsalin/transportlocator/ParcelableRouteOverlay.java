/*
 * Carries a route layer's constructor arguments through a save and restore as a Parcel.
 * writeToParcel and the Parcel constructor must keep the same field order and types. The platform
 * uses the static CREATOR to rebuild instances.
 */
package eu.obsalin.transportlocator;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What TransportLocator saves of a route or itinerary layer (RouteOverlay) to make it again: the
 * arguments of the RouteOverlay constructor that made it. An itinerary has no operator.
 */
public final class ParcelableRouteOverlay implements Parcelable {

	public static final Parcelable.Creator CREATOR = new ParcelableRouteOverlayCreator();

	final int id;
	final int leg;
	final String serviceNo;
	final String operator;
	final String destination;
	final String time;
	final String journey;
	final boolean verified;
	final boolean isRail;
	final int journeyState;

	ParcelableRouteOverlay(int id, int leg, String serviceNo, String operator, String destination, String time, String journey,
			boolean verified, boolean isRail, int journeyState) {
		this.id = id;
		this.leg = leg;
		this.serviceNo = serviceNo;
		this.operator = operator;
		this.destination = destination;
		this.time = time;
		this.journey = journey;
		this.verified = verified;
		this.isRail = isRail;
		this.journeyState = journeyState;
	}

	/** Reads what writeToParcel wrote, in the same order. */
	ParcelableRouteOverlay(Parcel in, byte unused) {
		// Any change of order or type in writeToParcel has to be made here too, or every later
		// field is read shifted.
		this(in.readInt(), in.readInt(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
				in.readInt() != 0, in.readInt() != 0, in.readInt());
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(id);
		out.writeInt(leg);
		out.writeString(serviceNo);
		out.writeString(operator);
		out.writeString(destination);
		out.writeString(time);
		out.writeString(journey);
		// Booleans go out as ints, 1 for true and 0 for false, and are read back as not equal to
		// 0.
		out.writeInt(verified ? 1 : 0);
		out.writeInt(isRail ? 1 : 0);
		out.writeInt(journeyState);
	}
}
