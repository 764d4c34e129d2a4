/*
 * Parses the journey-plan reply with SAX and writes the results into the owning task's shared
 * lists and map. An element whose text matters sets collecting and empties str at its start,
 * characters appends only while collecting, and the matching end reads str. For each stop, the S1
 * reference is resolved to a database id; if it is unknown, the S2 to SA fields are gathered and a
 * new row is inserted when Stop closes. The fr and to elements later look references up in
 * stopIds, so stops must come before the legs that use them. R and rl build Trip and Leg objects
 * that are added when their elements close.
 */
package eu.obsalin.transportlocator;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that fills the owner's itineraries, textMap and messages. Stops not already in the
 * database are inserted.
 */
final class JourneyPlanXmlHandler extends DefaultHandler {
	final JourneyPlanTask owner;
	private boolean collecting;
	private boolean newStop;
	private StringBuilder str = new StringBuilder(32);
	/**
	 * Trip numbering continues from the trips already in the list; startDocument sets the starting
	 * value.
	 */
	private int routeCount = 0;
	/**
	 * Maps stop reference strings from the reply to database stop ids.
	 */
	HashMap stopIds = new HashMap();
	private String stopRef;
	private String stopDesc1;
	private String stopDesc2;
	private int stopLat;
	private int stopLng;
	private String stopBearing;
	private String stopType;
	private String stopParent;
	private String stopLines;
	private String stopInd;
	private Trip currentRoute;
	private Leg currentStep;
	private JourneyMessage currentMessage;
	private int stopId;
	StopDatabase dataHelper;
	JourneyPlanXmlHandler(JourneyPlanTask owner) {
		this.owner = owner;
		dataHelper = StopDatabase.getInstance(owner.context);
	}
	
	// event handlers

	public final void startDocument() {
		routeCount = owner.itineraries.size();
	}

	public final void endDocument() {
		// Runs only when the list holds at least one trip and the usage count equals 6.
		if (routeCount > 0 && Preferences.getUsageCount(owner.context, false) == 6) {
			Preferences.onUsageThreshold(owner.context);
		}
	}

	public final void startElement(String uri, String localName, String qName, Attributes attributes) {
		if(localName.equals("S1")) {
			collecting = true;
			str.setLength(0);
			// S9 and SA are cleared here so a stop without them stores null instead of the
			// previous stop's values.
			stopLines = null;
			stopInd = null;
		}
		else if(newStop && (localName.equals("S2") || localName.equals("S3") || localName.equals("S4") || localName.equals("S5") || localName.equals("S6") || localName.equals("S7") || localName.equals("S8") || localName.equals("S9") || localName.equals("SA"))) {
			collecting = true;
			str.setLength(0);
		} 
		else if (localName.equals("R")) {
			// The nch attribute must be numeric, otherwise parseInt throws and parsing stops.
			currentRoute = new Trip(-1L, routeCount++, attributes.getValue("jst"), attributes.getValue("jet"), attributes.getValue("jtm"), Integer.parseInt(attributes.getValue("nch")), "Notes");
		} else if(localName.equals("rl")) {
			String fare1 = attributes.getValue("fd1");
			String fare2 = attributes.getValue("fd2");
			// A missing fd1 or fd2 counts as 0. An rl outside any R throws from requireNonNull.
			currentStep = new Leg(Objects.requireNonNull(currentRoute), attributes.getValue("typ"), attributes.getValue("mns"), 
					attributes.getValue("mot"), attributes.getValue("l1"), attributes.getValue("nme"), attributes.getValue("dir"), 
					Integer.parseInt(attributes.getValue("min")), null, attributes.getValue("fpi"), 0, fare1 == null ? 0 : Integer.parseInt(fare1), 
					fare2 == null ? 0 : Integer.parseInt(fare2));
		} else if(localName.equals("fr")) {
			// The Integer is unboxed, so a reference not registered by an earlier Stop throws
			// here.
			int fromId = (Integer) stopIds.get(attributes.getValue("id"));
			currentStep.setOrigin(JourneyPlanViewer.loadStop(fromId), attributes.getValue("t"));
		} else if(localName.equals("to")) {
			int toId = (Integer) stopIds.get(attributes.getValue("id"));
			currentStep.setDestination(JourneyPlanViewer.loadStop(toId), attributes.getValue("t"));
		} else if(localName.equals("pth")) {
			// Start path
			collecting = true;
			str.setLength(0);
		} else if(localName.equals("p")) {
			currentStep.path.add(new GeoPoint(Integer.valueOf(attributes.getValue("p1")), Integer.valueOf(attributes.getValue("p2"))));
		} else if(localName.equals("nte")) {
			currentStep.noteIds.add(attributes.getValue("id"));
		} else if(localName.equals("tfln")) {
			owner.textMap.put(attributes.getValue("id"), attributes.getValue("txt"));
		} else if(localName.equals("M")) {
			// Start Message
			currentMessage = new JourneyMessage(attributes.getValue("id"), attributes.getValue("type"), attributes.getValue("repeat"));
			owner.messages.add(currentMessage);
			collecting = true;
			str.setLength(0);
		} else if(localName.equals("CR")) {
			collecting = true;
			str.setLength(0);
		} else if(localName.equals("A")) {
			collecting = true;
			str.setLength(0);
		} else if(localName.equals("B")) {
			collecting = true;
			str.setLength(0);
		}
	}

	public final void endElement(String uri, String localName, String qName) {
		if(localName.equals("S1")) {
			newStop = false;
			collecting = false;
			stopRef = str.toString();
			// These two references map straight to the task's origin and destination ids without a
			// database lookup.
			if(stopRef.equals("_99999997")) {
				stopIds.put(stopRef, owner.from.stopId);
			} else if(stopRef.equals("_99999998")) {
				stopIds.put(stopRef, owner.to.stopId);
			} else {
				try {
					stopId = dataHelper.findStopId(stopRef);
				} catch(Exception e){
					stopId = -1;
				}
				if(stopId < 0) {
					// stop not already registered in database
					newStop = true;
				} else {
					stopIds.put(stopRef, stopId);
				}
			}
		} else if(localName.equals("S2") && newStop) {
			collecting = false;
			stopDesc1 = str.toString();
		} else if(localName.equals("S3") && newStop) {
			collecting = false;
			stopDesc2 = str.toString();
		} else if(localName.equals("S4") && newStop) {
			stopLat = Integer.parseInt(str.toString());
			collecting = false;
		} else if(localName.equals("S5") && newStop) {
			stopLng = Integer.parseInt(str.toString());
			collecting = false;
		} else if(localName.equals("S6") && newStop) {
			stopBearing = str.toString();
			collecting = false;
		} else if(localName.equals("S7") && newStop) {
			stopType = str.toString();
			collecting = false;
		} else if(localName.equals("S8") && newStop) {
			stopParent = str.toString();
		} else if(localName.equals("S9") && newStop) {
			stopLines = str.toString();
		} else if(localName.equals("SA") && newStop) {
			stopInd = str.toString();
		} else if(localName.equals("Stop")) {
			if(newStop) {
				try {
					// If the insert fails, the reference stays unmapped and a later fr or to using
					// it will throw.
					int id = dataHelper.insertStop(stopRef, stopDesc1, stopDesc2, stopLat, stopLng, stopBearing, stopType, stopParent, stopLines, stopInd, false);
					stopIds.put(stopRef, id);
				} catch(Exception ignore){}
			}
		} else if(localName.equals("R")) {
			owner.itineraries.add(currentRoute);
		} else if(localName.equals("pth")) {
			// End polylines: decode accumulated latitude/longitude deltas
			String path = str.toString();
			// Each step decodes a latitude delta and then a longitude delta with Trip.decodeValue,
			// which returns the value and the next index. The running sums grow by delta times 10,
			// so deltas 5,7 then 1,-2 give points (50,70) and (60,50).
			List points = new ArrayList();
			int index = 0;
			int lng = 0;
			int lat = 0;
			while(index < path.length()) {
				int[] latResult = Trip.decodeValue(path, index);
				lat += latResult[0] * 10;
				int[] lngResult = Trip.decodeValue(path, latResult[1]);
				lng += lngResult[0] * 10;
				index = lngResult[1];
				points.add(new GeoPoint(lat, lng));
			}
			currentStep.path = points;
			currentStep.pathPointCount = currentStep.path.size();
			collecting = false;
		} else if(localName.equals("rl")) {
			// Legs that arrive at the search origin or leave from the search destination are not
			// added to the trip.
			if(currentStep.destination.stopId != owner.from.stopId && currentStep.origin.stopId != owner.to.stopId) {
				currentRoute.legs.add(currentStep);
			}
		} else if(localName.equals("M")) {
			// The message was already listed when its element started, so setting content here
			// updates that listed object.
			currentMessage.content = str.toString();
			collecting = false;
		} else if(localName.equals("CR")) {
			owner.remark = str.toString();
			collecting = false;
		} else if(localName.equals("A")) {
			AdManager.getInstance().setNetwork(str.toString());
			collecting = false;
		} else if(localName.equals("B")) {
			AdManager.getInstance().url = str.toString();
			collecting = false;
		}
	}

	public final void characters(char ch[], int start, int length) {
		// SAX may deliver one element's text over several calls, so the pieces are appended.
		String s = new String(ch, start, length);
		if(collecting) {
			str.append(s);
		}
	}

}
