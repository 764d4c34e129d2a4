/*
 * Holds one leg of a Trip: its line, direction, duration and notes, its start and end stops with
 * their times, and a list for path points. Text codes are turned into numbers, and times are
 * parsed from RFC 3339 strings into the device's time zone.
 */
package eu.obsalin.transportlocator;

import android.text.format.Time;

import java.util.ArrayList;
import java.util.List;

final class Leg {

	final Trip trip;
	Time startTime;
	Time endTime;
	BalloonOverlayItem origin;
	BalloonOverlayItem destination;
	String lineName;
	int means;
	int mode;
	String code;
	String infoCodes;
	String lineAbbr;
	String direction;
	int minutes;
	List noteIds;
	List path;
	int pathPointCount;
	int passengers;
	int changes;
	
	/**
	 * At most one note id is stored from the note argument; a null or empty note leaves the list
	 * empty.
	 */
	Leg(Trip trip, String code, String means, String mode, String lineAbbr, String lineName, String direction, int minutes, String note, String infoCodes, int pathPointCount, int passengers, int changes) {
		this.trip = trip;
		this.pathPointCount = -1;
		path = new ArrayList();
		this.code = code;
		try { 
			// A null or non-numeric mode likewise falls back to 11.
			this.means = Integer.parseInt(means); 
		} catch (Exception e){
			// A null or non-numeric value falls back to 11.
			this.means = 11;
		}
		try {
			this.mode = Integer.parseInt(mode); 
		} catch (Exception e2){
			this.mode = 11;
		}
        this.lineAbbr = lineAbbr;
        this.startTime = new Time();
        this.direction = direction;
        this.minutes = minutes;
        noteIds = new ArrayList();
        if (note != null && note.length() > 0) {
        	noteIds.add(note);
        }
        this.startTime = new Time();
        this.endTime = new Time();
        this.lineName = lineName;
        this.infoCodes = infoCodes;
        this.pathPointCount = pathPointCount;
        this.passengers = passengers;
        this.changes = changes;
	}
	
    /**
     * The time is parsed as RFC 3339 and then moved back to the zone that startTime had before
     * parsing. A bad string is ignored and keeps the earlier time.
     */
    final void setOrigin(BalloonOverlayItem destination, String muTime) {
    	this.origin = destination;
        String orig = this.startTime.timezone;
        try {                
        	this.startTime.parse3339(muTime);
        	this.startTime.switchTimezone(orig);
        } catch (Exception timef) {}    	
    }
	
    /**
     * The end time is parsed the same way and moved to the zone that startTime had, and a bad
     * string is ignored.
     */
    final void setDestination(BalloonOverlayItem destination, String muTime) {
    	this.destination = destination;
        String orig = this.startTime.timezone;
        try {                
        	this.endTime.parse3339(muTime);
        	this.endTime.switchTimezone(orig);
        } catch (Exception timef) {}
    	
    }
    
}
