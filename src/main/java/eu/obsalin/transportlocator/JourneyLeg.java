/*
 * Map item that copies a PinItem's type, ids, position, name and street, and takes the route start
 * or end icon instead of the type's icon.
 */
package eu.obsalin.transportlocator;

/**
 * Marks the start or the finish of an itinerary on the map, at its first or last pin.
 */
final class JourneyLeg extends StopOverlayItem {

	JourneyLeg(TransportLocator locator, PinItem pin, boolean start) {
		super(locator, pin.typeCode, pin.stopId, pin.stopCode, pin.getPoint().getLatitudeE6(), pin.getPoint().getLongitudeE6(), null,
				null, false);
		name = pin.name;
		street = pin.street;
		icon = start ? R.drawable.route_start : R.drawable.route_end;
		// bind runs after icon is replaced, so the loaded marker is the route icon.
		bind(locator);
	}
}
