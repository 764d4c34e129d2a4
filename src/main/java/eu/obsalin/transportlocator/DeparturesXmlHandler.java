/*
 * SAX handler that turns a departures board document into objects. startElement builds a
 * BoardDeparture per Dep and a ServiceStatus per Incident, and it keeps the Board time. For an M
 * element it creates a JourneyMessage at the start tag, collects its text through characters, and
 * stores the text at the end tag. The caller's lists are filled in document order, and the handler
 * keeps no state beyond the message being read.
 */
package eu.obsalin.transportlocator;

import android.text.format.Time;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for a getDeparturesBoard.php answer: the Board element's report time, one Dep
 * element per departure, Incident elements and M messages, appended to the given lists.
 */
final class DeparturesXmlHandler extends DefaultHandler {
	final List<BoardDeparture> departures;
	final List<ServiceStatus> incidents;
	final List<ResumeCallback> messages;
	/**
	 * Null until a Board element with a time attribute has been read.
	 */
	private Time reportTime;
	/**
	 * Non-null only between an M start tag and its end tag; character data is collected only while
	 * it is set.
	 */
	private JourneyMessage currentMessage;
	private final StringBuilder text = new StringBuilder();

	DeparturesXmlHandler(final List<BoardDeparture> departures, final List<ServiceStatus> incidents, final List<ResumeCallback> messages) {
		this.departures = departures;
		this.incidents = incidents;
		this.messages = messages;
	}

	final Time getReportTime() {
		return reportTime;
	}

	/**
	 * Reads an RFC 3339 time into the local zone; null stays null.
	 */
	private static Time parseTime(final String value) {
		if (value == null) {
			return null;
		}
		final Time time = new Time();
		time.parse3339(value);
		// switchTimezone keeps the same instant but moves the fields into the device's current
		// zone, so times read as local clock times.
		time.switchTimezone(Time.getCurrentTimezone());
		return time;
	}

	@Override
	public final void startElement(final String uri, final String localName, final String qName, final Attributes attributes) {
		if (localName.equals("Board")) {
			reportTime = parseTime(attributes.getValue("time"));
		} else if (localName.equals("Dep")) {
			final BoardDeparture departure = new BoardDeparture();
			departure.service = attributes.getValue("service");
			departure.routeCode = attributes.getValue("route");
			departure.tripCode = attributes.getValue("trip");
			departure.destination = attributes.getValue("dest");
			departure.operator = attributes.getValue("operator");
			departure.platform = attributes.getValue("platform");
			departure.name = attributes.getValue("name");
			departure.scheduled = parseTime(attributes.getValue("sched"));
			departure.expected = parseTime(attributes.getValue("exp"));
			// A Dep with a missing or non-numeric status throws NumberFormatException, which ends
			// the parse; departures added before it stay in the list.
			departure.status = Integer.parseInt(attributes.getValue("status"));
			departures.add(departure);
		} else if (localName.equals("Incident")) {
			// An Incident carries everything in its line, status and desc attributes; any body it
			// has is not read.
			incidents.add(new ServiceStatus(attributes.getValue("line"), attributes.getValue("status"), attributes.getValue("desc")));
		} else if (localName.equals("M")) {
			// The message joins the list at once, but it only gets its text at the closing tag.
			currentMessage = new JourneyMessage(attributes.getValue("id"), attributes.getValue("type"), attributes.getValue("repeat"));
			messages.add(currentMessage);
			// Clears text left over from the previous message so that bodies don't run together.
			text.setLength(0);
		}
	}

	@Override
	public final void characters(final char[] ch, final int start, final int length) {
		if (currentMessage != null) {
			// SAX may deliver one body in several chunks, so the chunks are appended.
			text.append(ch, start, length);
		}
	}

	@Override
	public final void endElement(final String uri, final String localName, final String qName) {
		if (localName.equals("M")) {
			// The body is stored and currentMessage is cleared, so text outside messages is
			// ignored.
			currentMessage.content = text.toString();
			currentMessage = null;
		}
	}
}
