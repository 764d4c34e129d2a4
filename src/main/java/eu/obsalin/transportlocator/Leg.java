package eu.obsalin.transportlocator;

import android.text.format.Time;

import java.util.ArrayList;
import java.util.List;

final class Leg {

	final Trip journey;
	Time startTime;
	Time endTime;
	BalloonOverlayItem origin;
	BalloonOverlayItem destination;
	String name;
	int startHour;
	int endHour;
	String code;
	String platform;
	String label;
	String subtitle;
	int order;
	List alternatives;
	List pending;
	int stopIndex;
	int passengers;
	int changes;
	
	Leg(Trip trip, String firstStopId, String startHour, String endHour, String label, String directionLabel, String subtitle, int order, String alternativeLines, String platform, int stopIndex, int passengers, int changes) {
		journey = trip;
		this.stopIndex = -1;
		pending = new ArrayList();
		code = firstStopId;
		try { 
			this.startHour = Integer.parseInt(startHour); 
		} catch (Exception e){
			// A null or non-numeric hour falls back to 11.
			this.startHour = 11;
		}
		try {
			this.endHour = Integer.parseInt(endHour); 
		} catch (Exception e2){
			this.endHour = 11;
		}
        this.label = label;
        this.startTime = new Time();
        this.subtitle = subtitle;
        this.order = order;
        alternatives = new ArrayList();
        if (alternativeLines != null && alternativeLines.length() > 0) {
        	// Only a non-empty string is added, as a single entry.
        	alternatives.add(alternativeLines);
        }
        this.startTime = new Time();
        this.endTime = new Time();
        name = directionLabel;
        this.platform = platform;
        this.stopIndex = stopIndex;
        this.passengers = passengers;
        this.changes = changes;
	}
	
    /**
     * Stores the origin and parses the start time, converting it back to startTime's zone from
     * before parsing.
     */
    final void setOrigin(BalloonOverlayItem destination, String muTime) {
    	this.origin = destination;
        String orig = this.startTime.timezone;
        try {                
        	this.startTime.parse3339(muTime);
        	this.startTime.switchTimezone(orig);
        } catch (Exception timef) {}    	
    }
	
    final void setDestination(BalloonOverlayItem destination, String muTime) {
    	this.destination = destination;
        // The zone comes from startTime; both Times are built in the same default zone, so endTime
        // ends up in that zone.
        String orig = this.startTime.timezone;
        try {                
        	this.endTime.parse3339(muTime);
        	this.endTime.switchTimezone(orig);
        } catch (Exception timef) {}
    	
    }
    
}
