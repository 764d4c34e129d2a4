/*
 * Opens the app's SQLite database through SQLiteOpenHelper: onCreate builds the whole schema for a
 * new file, and onUpgrade steps an older stored version forward to DATABASE_VERSION. Both paths
 * end by loading the bundled stop rows and route data from StationData, stops first, because
 * initRouteData resolves each route stop's Atco code to a Stops rowid through findStopRowId.
 * Favourites, history, name lists, stop lines and route links refer to stops by that rowid in
 * their StopsROWID columns. The data loaders roll back their own transaction and swallow failures,
 * while onUpgrade rethrows schema failures.
 */
package eu.obsalin.transportlocator;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

final class TransportDatabaseHelper extends SQLiteOpenHelper {

    TransportDatabaseHelper(Context context){

        // The file name comes from the db_name string resource; raising DATABASE_VERSION above the
        // version stored in the file is what makes SQLiteOpenHelper call onUpgrade.
        super(context, context.getString(R.string.db_name), null, DATABASE_VERSION);
        // Desc1 is the primary key, so OR REPLACE makes a repeated description replace the earlier
        // row and keep the StopsROWID of the latest insert.
        insertStopsL  = "INSERT OR REPLACE INTO StopsL VALUES(?,?)";
        insertStopsLB = "INSERT OR REPLACE INTO StopsLB VALUES(?,?)";
    }

    /**
     * New files go straight through onCreate and never run onUpgrade, so each schema change needs
     * both an onCreate change and an onUpgrade step guarded by this number.
     */
    private static final int DATABASE_VERSION=19;

    final String insertStopsL;
    final String insertStopsLB;

    // create the database from scratch
    @Override
    public final void onCreate(SQLiteDatabase db) {

        try{

            // Any failing statement skips everything after it in this method, including the data
            // load, and is only logged by the catch below.
            db.execSQL("CREATE TABLE  IF NOT EXISTS Notes(" +
                    "Nid TEXT PRIMARY KEY," +
                    "Ndt DATETIME DEFAULT CURRENT_TIMESTAMP," +
                    "Ntx TEXT);");

            db.execSQL("CREATE TABLE  IF NOT EXISTS Paths(" +
                    "Lid INTEGER ," +
                    "Sequence INTEGER ," +
                    "LatE6 INTEGER ," +
                    "LngE6 INTEGER , " +
                    "PRIMARY KEY(Lid,Sequence));");


            db.execSQL("CREATE TABLE  IF NOT EXISTS LgN(" +
                    "Lid INTEGER ," +
                    "Nid TEXT, " +
                    "PRIMARY KEY(Lid,Nid));");

            // Keyed by itinerary and start time, so two legs of one itinerary cannot share a
            // StartTime.
            db.execSQL("CREATE TABLE  IF NOT EXISTS Legs(" +
                    "ItinId INTEGER ," +
                "StartTime DATE," +
                "EndTime DATE," +
                "Type TEXT," +
                "Means INTEGER ," +
                "MOT INTEGER ," +
                "LineAbbr TEXT," +
                "LineName TEXT," +
                "FromStop INTEGER ," +
                "ToStop INTEGER ,"+
                "Dir TEXT,"+
                "Mins INTEGER ,"+
                "Note TEXT,"+
                "Fpi TEXT,"+
                "Ppc INTEGER  DEFAULT 0," +
                "Mtt INTEGER  DEFAULT 0," +
                "Mtn INTEGER  DEFAULT 0, " +
                "PRIMARY KEY(ItinId,StartTime));");

            db.execSQL("CREATE TABLE  IF NOT EXISTS Itins(" +
                "Planid INTEGER ," +
                "Sequence INTEGER ," +
                "Duration INTEGER ," +
                "NmbrChng INTEGER ," +
                "Saved BOOLEAN DEFAULT 0," +
                "Alarms INTEGER  DEFAULT 0, " +
                "PRIMARY KEY(Planid,Sequence));");

            // The pair jA, jB is the key, so each pair holds at most one row.
            db.execSQL("CREATE TABLE  IF NOT EXISTS J17(" +
                    "jA INTEGER ," +
                    "jB INTEGER ," +
                    "jDT INTEGER ," +
                    "jOp INTEGER ," +
                    "jTS DATETIME DEFAULT CURRENT_TIMESTAMP," +
                    "Sequence INTEGER  DEFAULT 0," +
                    "CR TEXT, " +
                    "PRIMARY KEY(jA,jB));");

                db.execSQL("CREATE TABLE Tiles("+
                "MinLat INTEGER ,"+
                "MinLng INTEGER , " +
                "PRIMARY KEY(MinLat,MinLng));");

                // Keyed by Atco text, while other tables link to the implicit rowid of this table
                // through their StopsROWID columns.
                db.execSQL("CREATE TABLE Stops("+
                "Atco TEXT PRIMARY KEY,"+
                "Desc1 TEXT,"+
                "Desc2 TEXT,"+
                "LatE6 INTEGER ,"+
                "LngE6 INTEGER ,"+
                "Bearing TEXT,"+
                "Type TEXT,"+
                "Parent TEXT,"+
                "Lines TEXT,"+
                "Ind TEXT);");

        db.execSQL("CREATE INDEX  A ON Stops(" +
                "LatE6," +
                "LngE6);");

        db.execSQL("CREATE TABLE StopsL(" +
                "StopsROWID INTEGER ," +
                "Desc1 TEXT PRIMARY KEY);") ;

        db.execSQL("CREATE TABLE StopsLB(" +
                "StopsROWID INTEGER ," +
                "Desc1 TEXT PRIMARY KEY);") ;

        // NOCASE makes the line name part of the key case-insensitive, so "ab" and "AB" for the
        // same stop collide.
        db.execSQL("CREATE TABLE StopLines("+
                "StopsROWID INTEGER ,"+ // relates to Stops table
                "LineName TEXT COLLATE NOCASE,"+
                "IncludeFlag BOOLEAN DEFAULT 1, "+
                "PRIMARY KEY(StopsROWID,LineName));");

        // Adding a stop that is already present is silently ignored and keeps its first Sequence;
        // Sequence grows with each new row, so it records the order in which stops were added.
        db.execSQL("CREATE TABLE FavStops2(" +
                "StopsROWID INTEGER  " +
                "UNIQUE ON CONFLICT IGNORE," +
                "Sequence INTEGER  PRIMARY KEY AUTOINCREMENT);") ;

        // StopsROWID as primary key allows one history row per stop.
        db.execSQL("CREATE TABLE HstStops(" +
                "StopsROWID INTEGER  PRIMARY KEY," +
                "Timestamp DATE);") ;

        db.execSQL("CREATE TABLE RouteSections(" +
                "LineName TEXT COLLATE NOCASE," +
                "OperatorCode TEXT," +
                "OperatorSyncCode TEXT," +
                "StartDate TEXT," +
                "EndDate TEXT," +
                "Route TEXT," +
                "RouteSection TEXT," +
                "VehicelDesc TEXT," +
                "LagToCurr INTEGER  DEFAULT -1, " +
                "PRIMARY KEY(LineName,OperatorCode,StartDate,EndDate,Route,RouteSection));");

        // RouteSection_ID holds the rowid of a RouteSections row, and Sequence orders the stops
        // within that section.
        db.execSQL("CREATE TABLE RouteLinks(" +
                "RouteSection_ID INTEGER ," +
                "Sequence INTEGER ," +
                "StopsROWID INTEGER ," +
                "Duration INTEGER ," +
                "Delay INTEGER ," +
                "Live BOOLEAN," +
                "rl6 INTEGER  DEFAULT 6," +
                "xOff INTEGER ," +
                "yOff INTEGER , " +
                "PRIMARY KEY(RouteSection_ID,Sequence));") ;

        db.execSQL("CREATE TABLE Messages(" +
                "MESSAGE_ID INTEGER  PRIMARY KEY," +
                "REPEAT BOOLEAN);") ;

        // Stops must be loaded first, since route links are made only for stop codes already in
        // Stops.
        initStopData(db);

        initRouteData(db);

        StopDatabase.stopCache = null;

        }catch (Exception e) {

            Log.d("TransportLocatorDB", String.valueOf(e.getMessage()));
        }
    }

    // onUpgrade is only invoked if the version no of the SQLiteOpenHelper class is > stored version
    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldV, int newV) {

        try{

            // The steps below run in ascending order, each guarded by newV>=N && oldV<N, so a file
            // several versions behind runs every step it missed; for example 12 to 19 runs the 13,
            // 14, 16, 17 and 18 steps.
            if(oldV>0){ // upgrades to an existing DB

                if(newV>=7 && oldV<7){
                    db.execSQL("ALTER TABLE Stops ADD COLUMN Lines TEXT");
                    db.execSQL("ALTER TABLE Stops ADD COLUMN Ind TEXT");
                    db.execSQL("ALTER TABLE RouteLinks ADD COLUMN Duration");
                    db.execSQL("ALTER TABLE RouteSections ADD COLUMN VehicelDesc TEXT");
                    db.execSQL("CREATE TABLE StopsL(" +
                            "StopsROWID INTEGER ," +
                            "Desc1 TEXT PRIMARY KEY);") ;
                } // end if V 7

                if(newV>=8 && oldV<8){
                    db.execSQL("ALTER TABLE Itins ADD COLUMN Alarms TEXT");
                } // end if V 8

                if(newV >=13 && oldV <13){
                    db.execSQL("ALTER TABLE RouteLinks ADD COLUMN Delay INTEGER ");
                    db.execSQL("ALTER TABLE RouteLinks ADD COLUMN Live BOOLEAN");
                } // end if V 13

                if(newV >=14 && oldV <14){
                    // SR lists a stop once per StopLines row, so after the first delete for a stop
                    // the repeats match nothing.
                    Cursor SR = db.query("Stops AS S JOIN StopLines AS SL ON SL.StopsROWID=S.rowid",
                            new String[]{ "S.rowid" },
                            "Atco LIKE '910%'",
                            null, null, null, null);
                    while (SR.moveToNext()) db.delete("StopLines", "StopsROWID=?", new String[]{Integer.toString(SR.getInt(0))});
                    SR.close();
                    db.execSQL("CREATE TABLE StopsLB(" +
                            "StopsROWID INTEGER ," +
                            "Desc1 TEXT PRIMARY KEY);") ;
                    db.execSQL("ALTER TABLE RouteSections ADD COLUMN LagToCurr INTEGER ");
                } // end if V 14

                if(newV >=16 && oldV <16){
                    // IF NOT EXISTS because a file that went through the version 14 step already
                    // has StopsLB.
                    db.execSQL("CREATE TABLE IF NOT EXISTS StopsLB(" +
                            "StopsROWID INTEGER ," +
                            "Desc1 TEXT PRIMARY KEY);") ;
                    Cursor SR = db.query("Stops AS S JOIN StopLines AS SL ON SL.StopsROWID=S.rowid",
                            new String[]{ "S.rowid" },
                            "Atco LIKE '910%'",
                            null, null, null, null);
                    while (SR.moveToNext()) db.delete("StopLines", "StopsROWID=?", new String[]{Integer.toString(SR.getInt(0))});
                    SR.close();
                    // keep only the route sections of operator LUG and their links
                    db.delete("RouteSections", "OperatorCode<>?", new String[]{ "LUG"} );
                    // Removes links whose RouteSection_ID no longer matches any RouteSections
                    // rowid, so no link points to a deleted section.
                    db.delete("RouteLinks", " NOT EXISTS (SELECT rowid FROM RouteSections WHERE rowid=RouteLinks.RouteSection_ID)", null );

                    db.execSQL("ALTER TABLE RouteLinks ADD COLUMN rl6 INTEGER  DEFAULT 6");
                } // end if V 16

                if(newV >=17 && oldV <17){
                    db.execSQL("CREATE TABLE  IF NOT EXISTS Paths(" +
                            "Lid INTEGER ," +
                            "Sequence INTEGER ," +
                            "LatE6 INTEGER ," +
                            "LngE6 INTEGER , " +
                            "PRIMARY KEY(Lid,Sequence));");
                    db.execSQL("ALTER TABLE Legs ADD COLUMN Ppc INTEGER  DEFAULT 0");
                    db.execSQL("ALTER TABLE Legs ADD COLUMN Mtt INTEGER  DEFAULT 0");
                    db.execSQL("ALTER TABLE Legs ADD COLUMN Mtn INTEGER  DEFAULT 0");
                    // move the journeys into J17
                    db.execSQL("CREATE TABLE  IF NOT EXISTS J17(" +
                            "jA INTEGER ," +
                            "jB INTEGER ," +
                            "jDT INTEGER ," +
                            "jOp INTEGER ," +
                            "jTS DATETIME DEFAULT CURRENT_TIMESTAMP," +
                            "Sequence INTEGER  DEFAULT 0," +
                            "CR TEXT, " +
                            "PRIMARY KEY(jA,jB));");
                    // Copying rowid keeps each journey's row id in J17; if Journeys does not exist
                    // the insert throws and the upgrade is rethrown below.
                    db.execSQL("INSERT INTO J17(rowid,jA,jB,jDT,jOp,jTS)SELECT rowid,jA,jB,jDT,jOp,jTS FROM Journeys");
                    db.execSQL("DROP TABLE IF EXISTS Journeys");
                } // end if V 17

                if(newV >=18 && oldV <18){
                    // Drops both route tables with all their rows; the initRouteData call after
                    // the steps reloads the bundled routes.
                    db.execSQL("DROP TABLE IF EXISTS RouteSections");
                    db.execSQL("CREATE TABLE RouteSections(" +
                            "LineName TEXT COLLATE NOCASE," +
                            "OperatorCode TEXT," +
                            "OperatorSyncCode TEXT," +
                            "StartDate TEXT," +
                            "EndDate TEXT," +
                            "Route TEXT," +
                            "RouteSection TEXT," +
                            "VehicelDesc TEXT," +
                            "LagToCurr INTEGER  DEFAULT -1, " +
                            "PRIMARY KEY(LineName,OperatorCode,StartDate,EndDate,Route,RouteSection));");
                    db.execSQL("DROP TABLE IF EXISTS RouteLinks");
                    db.execSQL("CREATE TABLE RouteLinks(" +
                            "RouteSection_ID INTEGER ," +
                            "Sequence INTEGER ," +
                            "StopsROWID INTEGER ," +
                            "Duration INTEGER ," +
                            "Delay INTEGER ," +
                            "Live BOOLEAN," +
                            "rl6 INTEGER  DEFAULT 6," +
                            "xOff INTEGER ," +
                            "yOff INTEGER , " +
                            "PRIMARY KEY(RouteSection_ID,Sequence));") ;
                } // end if V 18


                // For example oldV 16 runs the version 17 step and skips this one, while oldV 17
                // or 18 runs it.
                if(newV >=19 && oldV >=17 && oldV <19){ // J17 made by the V17 step above has CR already

                    db.execSQL("ALTER TABLE J17 ADD COLUMN CR TEXT");
                }
                // re-insert the bundled stop and route data
                if(newV >=7){
                    // Runs on every upgrade from a positive version; the loaders use INSERT OR
                    // IGNORE, so existing rows stay as they are apart from the two targeted
                    // updates in initStopData.
                    initStopData(db);

                    initRouteData(db);
                }

            } // end if valid old V
            else {

                // A stored version of 0 or less takes this branch: every table is dropped and
                // rebuilt by onCreate, losing favourites, history, journeys and notes.
                Log.w("TransportLocatorDB", "Upgrading database from version " + oldV+" to "+newV+", which will destroy all old data");

                db.execSQL("DROP TABLE IF EXISTS Messages");
                db.execSQL("DROP TABLE IF EXISTS RouteLinks");
                db.execSQL("DROP TABLE IF EXISTS RouteSections");

                db.execSQL("DROP TABLE IF EXISTS HstStops");
                db.execSQL("DROP TABLE IF EXISTS FavStops2");
                db.execSQL("DROP TABLE IF EXISTS StopLines");
                db.execSQL("DROP TABLE IF EXISTS Stops");

                db.execSQL("DROP TABLE IF EXISTS StopsL");
                db.execSQL("DROP TABLE IF EXISTS StopsLB");
                db.execSQL("DROP TABLE IF EXISTS Tiles");

                db.execSQL("DROP TABLE IF EXISTS J17");
                db.execSQL("DROP TABLE IF EXISTS Itins");
                db.execSQL("DROP TABLE IF EXISTS Legs");
                db.execSQL("DROP TABLE IF EXISTS LgN");
                db.execSQL("DROP TABLE IF EXISTS Paths");

                db.execSQL("DROP TABLE IF EXISTS Notes");

                onCreate(db); // create base tables

            } // old db not valid
    }catch (Exception e) {

        Log.d("TransportLocatorDB", String.valueOf(e.getMessage()));
        // Rethrowing compiles without a throws clause because the try body throws only unchecked
        // exceptions, which Java's precise rethrow takes into account.
        throw e; // rolls the upgrade back, so the version stays and the steps run again
    }
    }

    // inserts the bundled stations and stop groups into Stops
    private static void initStopData(SQLiteDatabase db){

        // Holds the rowid from the latest findStopRowId call, or -1 when no stop matched.
        int IDstn=-1;

        try{

            // remove this stop together with its favourite, history and list entries
            if((IDstn=findStopRowId(db, "910GCLPHMJM"))>0){

                // The dependent favourite, history and list rows are deleted by the same rowid
                // before the Stops row itself.
                db.delete("FavStops2","StopsROWID=" + Integer.toString(IDstn), null);
                db.delete("HstStops","StopsROWID=" + Integer.toString(IDstn), null);
                db.delete("StopsL","StopsROWID=" + Integer.toString(IDstn), null);
                db.delete("Stops", "rowid=" + Integer.toString(IDstn), null);
            }

            // Groups all stop inserts so they either commit together or are rolled back by the
            // catch.
            db.beginTransaction();

            // OR IGNORE leaves an existing row with the same Atco untouched; the one statement is
            // rebound for every row, each bind replacing the previous value.
            SQLiteStatement insertStop        = db.compileStatement("INSERT OR IGNORE INTO Stops VALUES(?,?,?,?,?,?,?,?,?,?)");
            db.compileStatement("INSERT OR REPLACE INTO StopsL VALUES(?,?)");

            for(Object[] stn: StationData.stations){

                insertStop.bindString (1, (String)stn[0]);
                // Column order: stn[0] Atco, stn[2] Desc1, then Desc2, stn[3] and stn[4] as LatE6
                // and LngE6, and stn[5] to stn[9] as Bearing, Type, Parent, Lines and Ind.
                insertStop.bindString (2, (String)stn[2]);

                // When the type stn[6] equals "GUGD", Desc2 takes stn[8], the value also stored as
                // Lines, instead of stn[1].
                insertStop.bindString (3, "GUGD".equals(stn[6]) ? (String)stn[8] : (String)stn[1]);
                insertStop.bindLong  (4, (Integer)stn[3]);
                insertStop.bindLong  (5, (Integer)stn[4]);
                insertStop.bindString(6, (String)stn[5]);
                insertStop.bindString(7, (String)stn[6]);
                insertStop.bindString(8, (String)stn[7]);
                insertStop.bindString(9, (String)stn[8]);
                insertStop.bindString(10, (String)stn[9]);

                // If the insert fails (i.e. -1) then the stop already exists
                if(insertStop.executeInsert()<0L){

                    // For two specific Atco codes the existing row is refreshed instead of left
                    // alone: one gets the new coordinates, the other gets stn[8] in Desc2 and
                    // Lines.
                    if((IDstn=findStopRowId(db, (String)stn[0]))>=0){

                        if(((String)stn[0]).equals("940GZZLUHSC")){
                            ContentValues args=new ContentValues();

                            args.put("LatE6",(Integer)stn[3]);
                            args.put("LngE6",(Integer)stn[4]);

                            db.update("Stops",args,"rowid=?",
                                    new String[] { String.valueOf(IDstn) });
                        }
                        if(((String)stn[0]).equals("940GZZLUECT")){
                            ContentValues args=new ContentValues();

                            args.put("Desc2",(String)stn[8]);
                            args.put("Lines",(String)stn[8]);

                            db.update("Stops",args,"rowid=?",
                                    new String[] { String.valueOf(IDstn) });
                        }
                    } // end if atco code already exists
                } // end if insert failed
            } // end for loop inserting stops
            db.compileStatement("INSERT OR REPLACE INTO StopsLB VALUES(?,?)");


            // Each stop group is an array of rows in the same layout as StationData.stations and
            // goes through the same insert and refresh logic.
            for(Object[][] bst : StationData.stopGroups){

                for(Object[] stn : bst){

                    insertStop.bindString(1, (String) stn[0]);
                    insertStop.bindString(2, (String) stn[2]);

                    insertStop.bindString(3, "GUGD".equals(stn[6]) ? (String) stn[8] : (String) stn[1]);

                    insertStop.bindLong(4, (Integer) stn[3]); // latE6
                    insertStop.bindLong(5, (Integer) stn[4]); // lngE6
                    insertStop.bindString(6, (String) stn[5]);
                    insertStop.bindString(7, (String) stn[6]);
                    insertStop.bindString(8, (String) stn[7]);
                    insertStop.bindString(9, (String) stn[8]);
                    insertStop.bindString(10, (String) stn[9]);

                    // If the insert fails (i.e. -1) then the stop already exists
                    if (insertStop.executeInsert() < 0L) {

                        if ((IDstn = findStopRowId(db, (String) stn[0])) >= 0) {

                            if (((String) stn[0]).equals("940GZZLUHSC")) {
                                ContentValues args = new ContentValues();

                                args.put("LatE6", (Integer) stn[3]);
                                args.put("LngE6", (Integer) stn[4]);

                                db.update("Stops", args, "rowid=?", new String[]{String.valueOf(IDstn)});
                            } // end if new posn

                            if (((String) stn[0]).equals("940GZZLUECT")) {
                                ContentValues args = new ContentValues();

                                args.put("Desc2", (String) stn[8]);
                                args.put("Lines", (String) stn[8]);

                                db.update("Stops", args, "rowid=?", new String[]{String.valueOf(IDstn)});
                            }
                        } // end if atco code already exists
                    } // end if insert failed
                } // next stn
            } // next group of stops

            // Reached only when both loops finish without an exception.
            db.setTransactionSuccessful();

            db.endTransaction();

        }catch(Exception e){

            // Ends without setTransactionSuccessful, so the inserts are rolled back, and the
            // exception is swallowed.
            db.endTransaction();
        }

    } // end initStopData


    // inserts the bundled route sections and their links to the stops
    private static void initRouteData(SQLiteDatabase db){

        try{

            // Parameters map to LineName, OperatorCode, OperatorSyncCode, StartDate, EndDate,
            // Route, RouteSection, VehicelDesc and LagToCurr, in that order.
            SQLiteStatement sSection = db.compileStatement("INSERT OR IGNORE INTO RouteSections VALUES(?,?,?,?,?,?,?,?,?)");

            SQLiteStatement sLinks = db.compileStatement("INSERT OR IGNORE INTO RouteLinks VALUES(?,?,?,?,?,?,?,?,?)");

            db.beginTransaction();

            // Values shared by every section are bound once before the loop; SQLiteStatement keeps
            // its bindings across executeInsert calls, so only the changing parameters are
            // rebound.
            sSection.bindString(2,"LUG");
            sSection.bindString(3,"LUG");
            sSection.bindString(4,"01-01-2013");
            sSection.bindString(5,"01-01-2020");
            sSection.bindString(8,""); // Vehicle desc

            // RouteLinks parameters 4 to 7 are Duration, Delay, Live and rl6, the same for every
            // link.
            sLinks.bindLong(4,0L); // dur
            sLinks.bindLong(5,0L); // delay
            sLinks.bindLong(6,0);
            sLinks.bindLong(7,6L);

            long sectionId;
            String lineName;

            for(Object[][] bst: StationData.routeGroups){

                // The first three characters of the first row's element 0 serve as both LineName
                // and Route, e.g. "ABC12" gives "ABC"; a shorter name throws, and the catch
                // discards the whole route load.
                lineName=((String)bst[0][0]).substring(0,3);

                sSection.bindString(1,lineName);
                sSection.bindString(6,lineName);
                sSection.bindString(7,(String)bst[0][0]);

                // A new row's rowid becomes the RouteSection_ID of this section's links.
                sectionId=sSection.executeInsert();
                if(sectionId<0L) // an ignored insert: the section is stored already
                    sectionId=DatabaseUtils.longForQuery(db, "SELECT rowid FROM RouteSections WHERE LineName=? AND OperatorCode=? AND StartDate=? AND EndDate=? AND Route=? AND RouteSection=?",
                            new String[]{lineName, "LUG", "01-01-2013", "01-01-2020", lineName, (String)bst[0][0]});

                // Every row of the group, bst[0] included, is a stop: stn[1] is the sequence,
                // stn[2] the Atco, and stn[3] and stn[4] the xOff and yOff values.
                for(Object[] stn : bst){
                    long stopId=findStopRowId(db, (String) stn[2]);

                    // A stop missing from Stops gets no link, leaving a gap in that section's
                    // Sequence numbers.
                    if(stopId>=0L){

                        sLinks.bindLong(2, (Integer) stn[1]);
                        sLinks.bindLong(1, sectionId);
                        sLinks.bindLong(3, stopId);
                        sLinks.bindLong(8, (Integer) stn[3]);
                        sLinks.bindLong(9, (Integer) stn[4]);

                        // OR IGNORE keeps any existing link with the same section and Sequence, so
                        // rerunning this on upgrade adds no duplicates.
                        sLinks.executeInsert();
                    } // end if valid atcostop
                } // next route stop
            } // next route

            db.setTransactionSuccessful();
            db.endTransaction();
        }
        catch(Exception e){
            // As in initStopData, ending without success rolls back all route inserts, and the
            // exception is dropped.
            db.endTransaction();
        }


    } // end initRouteData

    /**
     * Returns the int in column 0 of StopDatabase.stopProjection for the first row with that Atco,
     * or -1 when none matches; callers test the result with >0 or >=0.
     */
    private static int findStopRowId(SQLiteDatabase stopDb, String atco){
        int stopId=-1;

        Cursor lookupCursor = stopDb.query("Stops", StopDatabase.stopProjection, "Atco=?", new String[] { atco},
                null, null, null);

        // The cursor is closed on both branches before the method returns.
        if(lookupCursor.moveToFirst()) {
            stopId = lookupCursor.getInt(0);
            lookupCursor.close();
        }
        else  lookupCursor.close();

        return stopId;
    }

} // end databasehelper
