/*
 * Shows a stop on the map and fills its balloon text from the stop database on demand. getTitle
 * reads name, street and lines in one query and caches them in fields that getSnippet relies on,
 * so getSnippet calls it first. The snippet then adds either the number of child stops for a group
 * or the list of lines served. Whether the item reacts to taps depends on the locator's mode and
 * the type code.
 */
package eu.obsalin.transportlocator;

import android.database.Cursor;
import android.util.Log;

class StopOverlayItem extends BalloonOverlayItem {

    boolean enabled;

    final TransportLocator locator;

    /**
     * Projection for queryStop; its order fixes cursor indices 0, 1 and 2 as name, street and
     * lines.
     */
    String columns[];

    /** The Lines column, read with the title. */
    String lines;

    @Override
    public String getTitle() {
    // A non-null name is cached. The same lookup also fills street and lines, in the order of
    // columns.
    if(name != null) return name;
    try {
        // The returned instance is not used; the queries are static calls.
        StopDatabase.getInstance(locator.getApplicationContext());
        Cursor cursor = StopDatabase.queryStop(stopId, columns);
        // With no matching row name stays null, so this call returns the placeholder and the next
        // call queries again.
        if(cursor.moveToFirst()) {
            name = cursor.getString(0);
            street = cursor.getString(1);
            lines = cursor.getString(2);
        }
        cursor.close();
    }
    catch(Exception exception) {
        Log.d("TransportLocator", String.valueOf(exception.getMessage()));
    }
    finally {
        // returning here also swallows any failure of the logging call
        return name != null ? name : "name";
    }
}

    @Override
    public String getSnippet() {
    // The street, which starts the snippet, is read with the title.
    getTitle();
    StringBuilder stringbuilder = new StringBuilder(super.getSnippet());
    // GUGD items keep only the inherited snippet; groups get a child count, other stops a line
    // list.
    if(!typeCode.equals("GUGD"))
        if(isGroup()) {
            try {
                StopDatabase.getInstance(locator.getApplicationContext());
                Cursor cursor = StopDatabase.queryChildStops(stopId);
                // One or zero child stops add nothing; three give "     3 stops".
                if(cursor.getCount() > 1) {
                    stringbuilder.append("     ");
                    stringbuilder.append(String.valueOf(cursor.getCount()));
                    stringbuilder.append(" stops");
                }
                cursor.close();
            }
            catch(Exception exception) {
                Log.d("TransportLocator", exception.getMessage() != null ? exception.getMessage() : exception.toString());
            }
        } else
        {
            try {
                StopDatabase.getInstance(locator.getApplicationContext());
                Cursor cursor1 = StopDatabase.queryLines(stopId);
                if(cursor1.getCount() > 0) {
                    stringbuilder.append("     ");
                    boolean flag = false;
                    boolean flag1 = false;
                    // Lines are joined by commas; the first row whose column 1 is not 1 opens a
                    // bracket that holds every later line. Rows (5,1), (7,1), (N1,2) give "5, 7
                    // (N1)".
                    for(; cursor1.moveToNext(); stringbuilder.append(cursor1.getString(0))) {
                        if(cursor1.getInt(1) != 1 && !flag1) {
                            stringbuilder.append(" (");
                            flag1 = true;
                            flag = false;
                        }
                        if(flag)
                            stringbuilder.append(", ");
                        flag = true;
                    }

                    if(flag1)
                        stringbuilder.append(")");
                } else
                if(lines != null && lines.length() > 0)
                    stringbuilder.append("     " + lines);
                cursor1.close();
            }
            catch(Exception exception1) {
                Log.d("TransportLocator", exception1.getMessage() != null ? exception1.getMessage() : exception1.toString());
            }
        }
    return stringbuilder.toString();
}

    @Override
    public boolean isTappable() {
    // Mode 4 makes every item tappable; otherwise only type codes starting with L are.
    if(locator.mode == 4 || typeCode.startsWith("L"))
        return true;
    else
        return false;
}

    public StopOverlayItem(TransportLocator transportlocator, String type, int stopId, String stopCode, int latE6, int lngE6, String bearing, String ind, boolean forceArrow) {
    super(type, stopId, stopCode, latE6, lngE6, bearing, ind, forceArrow);
    enabled = true;
    columns = (new String[] {
            "Desc1", "Desc2", "Lines"
    });
    locator = transportlocator;
    bind(transportlocator);
}
}
