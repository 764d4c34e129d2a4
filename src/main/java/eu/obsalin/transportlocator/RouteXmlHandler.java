/*
 * Loads one route XML document into the stop database through three reusable insert statements.
 * startDocument compiles them and opens the transaction; startElement clears a shared text buffer
 * for each known field element, characters fills it, and endElement binds the text to a column of
 * the stop, section or link statement. Closing Stop, R6 and Seq runs the stop, section and link
 * inserts, and each link row takes the ids of the latest section and stop, so a section and stop
 * must come before their links. M elements become JourneyMessage objects instead of rows.
 */
package eu.obsalin.transportlocator;

import android.database.sqlite.SQLiteStatement;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that writes stops, route sections and route links from one document inside a single
 * transaction, and commits only at endDocument. A failed insert rolls it back and stops the parse.
 */
final class RouteXmlHandler extends DefaultHandler {


    /**
     * Nine-column section insert, filled by R1 to R8 plus the operator code and run when R6 ends.
     */
    SQLiteStatement sectionStatement;

    SQLiteStatement linkStatement;

    /**
     * Set by startElement for recognised elements; characters appends only while it is true.
     */
    private boolean collecting;

    /**
     * Message created at the latest M start; its content is filled when that M ends.
     */
    private JourneyMessage currentMessage;

    final StopDatabase database;

    /**
     * Bound as section column 2 just before each insert at R6, so it must be set before the
     * section elements are parsed.
     */
    public String operatorCode = null;

    /**
     * When non-null, each M element's JourneyMessage is appended here; when null, messages are
     * built but not kept.
     */
    protected List messages = null;

    /**
     * Row id from the latest section insert; every link inserted at Seq refers to it.
     */
    long sectionId;

    /**
     * Row id of the latest stop, from its insert or, when that gives a negative id, from a lookup
     * by stop code.
     */
    long stopId;

    StringBuilder text;

    /**
     * The S1 text, kept so an existing stop can be found when its insert adds no row.
     */
    String stopCode;

    int counter;

    SQLiteStatement stopStatement;

    @Override
    public final void startDocument() {
        try {
            sectionStatement = StopDatabase.db.compileStatement("INSERT OR IGNORE INTO RouteSections VALUES(?,?,?,?,?,?,?,?,?)");
            linkStatement = StopDatabase.db.compileStatement("INSERT OR IGNORE INTO RouteLinks VALUES(?,?,?,?,?,?,?,?,?)");
            stopStatement = StopDatabase.db.compileStatement("INSERT OR IGNORE INTO Stops VALUES(?,?,?,?,?,?,?,?,?,?)");
            StopDatabase.db.beginTransaction();
        }
        catch(Exception exception) {
            StopDatabase.db.endTransaction();
        }
    }

    @Override
    public final void endDocument() {
        try {
            StopDatabase.db.setTransactionSuccessful();
            StopDatabase.db.endTransaction();
        }
        catch(Exception exception) {
            StopDatabase.db.endTransaction();
        }
    }

    @Override
    public final void startElement(String uri, String localName, String qName, Attributes attributes) {
        // Names outside this list return at once unless they are M; Stop is not listed, so it
        // neither clears the buffer nor starts collecting.
        if(!localName.equals("S1") && !localName.equals("S2") && !localName.equals("S3") && !localName.equals("S4") && !localName.equals("S5") && !localName.equals("S6") && !localName.equals("S7") && !localName.equals("S8") && !localName.equals("S9") && !localName.equals("SA") && !localName.equals("Seq") && !localName.equals("RT") && !localName.equals("DL") && !localName.equals("LV") && !localName.equals("ACT") && !localName.equals("R1") && !localName.equals("R2") && !localName.equals("R3") && !localName.equals("R4") && !localName.equals("R5") && !localName.equals("R6") && !localName.equals("R7") && !localName.equals("R8")) {
            if(!localName.equals("M"))
                return;
            currentMessage = new JourneyMessage(attributes.getValue("id"), attributes.getValue("type"), attributes.getValue("repeat"));
            if(messages != null)
                messages.add(currentMessage);
        }
        collecting = true;
        // Clearing here leaves only the latest recognised element's text, e.g. after <S2>ab</S2>
        // the buffer holds "ab" whatever came before.
        text.setLength(0);
    }

    @Override
    public final void characters(char ch[], int start, int length) {
        // A parser may split one element's text over several calls; appending joins them.
        String s = new String(ch, start, length);
        if(collecting)
            text.append(s);
    }

    @Override
    public final void endElement(String uri, String localName, String qName) {
        // S1 to SA bind the ten Stop columns in order; bindings persist across executeInsert, so a
        // stop missing a field reuses the previous stop's value.
        if(localName.equals("S1")) {
            stopCode = text.toString();
            stopStatement.bindString(1, stopCode);
        } else if(localName.equals("S2")) {
            collecting = false;
            stopStatement.bindString(2, text.toString());
        } else if(localName.equals("S3")) {
            collecting = false;
            stopStatement.bindString(3, text.toString());
        } else if(localName.equals("S4")) {
            stopStatement.bindLong(4, Long.parseLong(text.toString()));
            collecting = false;
        } else if(localName.equals("S5")) {
            stopStatement.bindLong(5, Long.parseLong(text.toString()));
            collecting = false;
        } else if(localName.equals("S6")) {
            stopStatement.bindString(6, text.toString());
            collecting = false;
        } else if(localName.equals("S7")) {
            stopStatement.bindString(7, text.toString());
            collecting = false;
        } else if(localName.equals("S8")) {
            collecting = false;
            stopStatement.bindString(8, text.toString());
        } else if(localName.equals("S9")) {
            collecting = false;
            stopStatement.bindString(9, text.toString());
        } else if(localName.equals("SA")) {
            collecting = false;
            stopStatement.bindString(10, text.toString());
        } else if(localName.equals("Stop")) {
            try {
                stopId = stopStatement.executeInsert();
            }
            catch(Exception exception) {
                StopDatabase.db.endTransaction();
                throw exception;
            }
            try {
                // A negative id means no row was inserted, as when OR IGNORE skips an existing
                // stop; the id is then looked up by the S1 code.
                if(stopId < 0L)
                    stopId = database.findStopId(stopCode);
            }
            catch(Exception exception1) {
                StopDatabase.db.endTransaction();
                throw exception1;
            }
        } else if(localName.equals("RT")) {
            // RT resets link columns 5, 6 and 7 to 0, 0 and 6, so DL, LV and ACT must end after RT
            // to override those defaults.
            linkStatement.bindLong(4, Long.parseLong(text.toString()));
            linkStatement.bindLong(5, 0L);
            linkStatement.bindLong(6, 0L);
            linkStatement.bindLong(7, 6L);
            collecting = false;
        } else if(localName.equals("DL")) {
            linkStatement.bindLong(5, Long.parseLong(text.toString()));
            collecting = false;
        } else if(localName.equals("LV")) {
            // LV's text is not read; its presence alone sets column 6 to 1.
            linkStatement.bindLong(6, 1L);
            collecting = false;
        } else if(localName.equals("ACT")) {
            linkStatement.bindLong(7, Long.parseLong(text.toString()));
            collecting = false;
        } else if(localName.equals("Seq")) {
            // Seq closes a link: its number goes to column 2, the latest section and stop ids to
            // columns 1 and 3, then the row is inserted.
            linkStatement.bindLong(2, Long.parseLong(text.toString()));
            collecting = false;
            try {
                linkStatement.bindLong(1, sectionId);
                linkStatement.bindLong(3, stopId);
                linkStatement.executeInsert();
            }
            catch(Exception exception2) {
                StopDatabase.db.endTransaction();
                throw exception2;
            }
        } else if(localName.equals("R1")) {
            collecting = false;
            sectionStatement.bindString(1, text.toString());
            // Presetting column 9 to -1 keeps a section without R8 from inheriting the previous
            // section's value.
            sectionStatement.bindLong(9, -1L);
        } else if(localName.equals("R2")) {
            collecting = false;
            sectionStatement.bindString(3, text.toString());
        } else if(localName.equals("R3")) {
            collecting = false;
            sectionStatement.bindString(4, text.toString());
        } else if(localName.equals("R4")) {
            collecting = false;
            sectionStatement.bindString(5, text.toString());
        } else if(localName.equals("R5")) {
            sectionStatement.bindString(6, text.toString());
            collecting = false;
        } else if(localName.equals("R7")) {
            // R7 and R8 reach this section's row only if they end before R6, where the insert
            // runs.
            sectionStatement.bindString(8, text.toString());
            collecting = false;
        } else if(localName.equals("R8")) {
            sectionStatement.bindLong(9, Long.parseLong(text.toString()));
            collecting = false;
        } else if(localName.equals("R6")) {
            // After column 7 and the operator code are bound, the insert's id becomes sectionId
            // for the links that follow.
            sectionStatement.bindString(7, text.toString());
            collecting = false;
            try {
                sectionStatement.bindString(2, operatorCode);
                sectionId = sectionStatement.executeInsert();
            }
            catch(Exception exception3) {
                StopDatabase.db.endTransaction();
                throw exception3;
            }
        } else if(localName.equals("M")) {
            // Fills the message created at the matching M start, which is already in messages when
            // that list is set.
            currentMessage.content = text.toString();
            collecting = false;
        }
    }

    private RouteXmlHandler(StopDatabase stopdatabase) {
    // The statements stay null until startDocument, so the handler only works when a parser drives
    // it from document start.
    sectionId = 0L;
    stopId = 0L;
    text = new StringBuilder(32);
    stopCode = null;
    counter = 0;
    database = stopdatabase;
}

    /**
     * The byte argument is ignored; construction is delegated unchanged.
     */
    RouteXmlHandler(StopDatabase stopdatabase, byte byte0) {
        this(stopdatabase);
    }
}
