/*
 * Represents one node of a planned journey as a map pin that cannot be tapped or focused, linked
 * to the following node through nextStop. getSnippet builds the pin's popup text from the stored
 * times, mode, platform, stop count, line and notes.
 */
package eu.obsalin.transportlocator;

import android.text.format.Time;

final class PinItem extends StopOverlayItem {
	String arrivalTime, departureTime, platform, line, notes;
	int stopCount, iconIndex;
	PinItem nextStop;
	final RouteOverlay owner;

	/**
	 * Initialises a new PinItem representing a plan journey node.
	 * 
	 * @param owner
	 *            Overlay this item belongs to.
	 */
	public PinItem(RouteOverlay owner, String title, int stopId,
			String stopName, int originE6, int originN, String snippet,
			String refCode, String arrivalTime, String departureTime,
			String platform, String line, int stopCount,
			String notes, PinItem nextStop, int iconId, String atcocode, String crscode) {
		super(owner.locator, title, stopId, stopName, originE6, originN,
				snippet, refCode, false);
		this.owner = owner;
		this.arrivalTime = arrivalTime;
		this.departureTime = departureTime;
		this.platform = platform;
		this.line = line;
		this.stopCount = stopCount;
		this.notes = notes;
		this.nextStop = nextStop;
		this.iconIndex = iconId;
		this.name = atcocode;
		// atcocode becomes the name unless it is null, empty or "All Services"; in that case
		// crscode becomes the name and the two codes swap roles.
		if (this.name != null && 
				this.name.length() != 0 && !this.name.equals("All Services")) {
			this.street = crscode;
		} else {
			this.name = crscode;
			this.street = atcocode;
		}
	}

	@Override
	public String getSnippet() {
		StringBuilder builder = new StringBuilder();
		Time time = new Time();
		// The device zone is saved first because parsing an RFC 3339 string with an offset leaves
		// the Time in UTC, so switching back shows local clock time.
		String tz = time.timezone;
		if (arrivalTime != null) {
			try {
				time.parse3339(arrivalTime);
				time.switchTimezone(tz);
				builder.append("<h2>Arr:")
						.append(time.format("%H:%M")).append("</h2>");
			} catch (Exception bEx) {
			}
		}
		if (departureTime != null) {
			try {
				time.parse3339(departureTime);
				time.switchTimezone(tz);
				builder.append("<h2>Dep:")
						.append(time.format("%H:%M")).append("</h2>");
			} catch (Exception bEx) {
			}
		}
		// The last pin has no nextStop and reads "At destination"; otherwise the mode's string
		// resource is filled with platform, stopCount, next title and line, in that order.
		builder.append(nextStop != null ? String.format(
				owner.locator.getResources().getString(
						JourneyPlanViewer.modeLabels[JourneyPlanViewer.modeCodes.get(iconIndex)]),
				platform, stopCount, nextStop.getTitle(), line) : "At destination");
		if (notes != null && notes.length() > 0) {
			builder.append("\n\n").append(notes);
		}
		return builder.toString();
	}

	@Override
	public boolean isTappable() {
		return false;
	}

	@Override
	public boolean isFocusable() {
		return false;
	}
	
}
