/*
 * Holds one trip with its times, duration, line and change count, plus a list of legs. decodeValue
 * reads one value packed as printable characters.
 */
package eu.obsalin.transportlocator;

import android.text.format.Time;

import java.util.ArrayList;
import java.util.List;

public final class Trip {

    long id;
    int changes;

    Time startTime;
    Time endTime;
    long alarms;
    String duration;
    String line;
    int sequence;
    List legs;
    
	/**
	 * Each character minus 63 adds 5 bits, from the lowest up, and a value of 0x20 or more means
	 * another character follows. For example, "A" gives 2, which has a clear low bit and shifts
	 * down to 1, while "@" gives 1, which is odd, so ~1 shifted gives -1. The result is {value,
	 * index after the last character read}. Reading past the end throws
	 * StringIndexOutOfBoundsException.
	 */
	public static int[] decodeValue(String s, int startIndex) {
		int len = s.length();

		if (len == 0) {
			throw new IllegalArgumentException("string is empty");
		}

		int nexti = 0;
		int result = 0;
		int shift = 0;

		while (true) {
			int b = s.charAt(startIndex++) - 63;
			nexti = startIndex;

			result |= (b & 0x1f) << shift;
			shift += 5;

			if (b < 0x20) {
				break;
			}
		}

		int[] retvals = {result, nexti};

		retvals[0] = ((retvals[0] & 1) > 0 ? ~retvals[0] : retvals[0]) >> 1;

		return retvals;
	}
    
	public Trip(long id, int sequence, String startTime, String endTime, String duration, int changes, String line) {
		this.id = id;
		this.sequence = sequence;
		this.startTime = new Time();
        // Both times are parsed as RFC 3339 and moved into the zone of a newly built Time; a bad
        // string is ignored.
        String orig = this.startTime.timezone;
        try {                
        	this.startTime.parse3339(startTime);
        	this.startTime.switchTimezone(orig);
        } catch (Exception timef) {}
        this.endTime = new Time();
        try {
        	this.endTime.parse3339(endTime);
        	this.endTime.switchTimezone(orig);
        } catch (Exception timef) {}
        
        this.duration = duration;
        this.line = line;
        this.changes = changes;
        legs = new ArrayList();
	}
	
}
