/*
 * Stores favorite stops in a local SQLite table of stop id and name. Each write method opens the
 * database, runs one statement and closes it. getAllStops lists the rows for the favorites screen,
 * and isStopSaved answers the board screen's favorite check.
 */
package com.fentador.sgtransit;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.LinkedList;
import java.util.List;

public class StopDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Column names in table order. getAllStops reads columns by index 0 and 1, so this order must
     * match the CREATE statement.
     */
    private static final String[] COLUMNS = {"stopID","stopName"};

    public StopDatabaseHelper(Context context) {
        super(context, "StopDB", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The stop id is the primary key, so a stop can be saved only once; inserting a saved id
        // again fails, and insert returns -1 without throwing.
        String CREATE_STOP_TABLE = "CREATE TABLE stops ( " +
                "stopID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "stopName TEXT )";
        db.execSQL(CREATE_STOP_TABLE);
    }

    public List<Stop> getAllStops(){
        List<Stop> stops = new LinkedList<>();
        String query = "SELECT  * FROM stops";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        Stop stop = null;
        // An empty table skips the loop and returns an empty list. The id is read back as text, so
        // 1012 comes back as "1012".
        if (cursor.moveToFirst()) {
            do {
                stop = new Stop();
                stop.setStopId(cursor.getString(0));
                stop.setStopName(cursor.getString(1));
                stops.add(stop);
            }  while (cursor.moveToNext());
        }
        cursor.close();
        return stops;
    }
    public void deleteStop(String stopId){
        SQLiteDatabase db = this.getWritableDatabase();
        // Deletes the row whose stopID equals the given id; if none matches, nothing is deleted.
        db.delete("stops",
                "stopID = ?",
                new String[] { String.valueOf(stopId) });
        db.close();
    }
    public void addStop(String stopid, String stopname){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COLUMNS[0], stopid);
        values.put(COLUMNS[1], stopname);

        db.insert("stops", //table name
                null, //nullColumnHack
                values);
        db.close();
    }

    /**
     * Writes the id back unchanged along with the new name, and returns the number of rows
     * changed, which the primary key limits to 0 or 1.
     */
    public int updateStop(String stopid, String stopname) {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(COLUMNS[0], stopid);
        values.put(COLUMNS[1], stopname);

        int i = db.update(
                "stops", //table
                values, // column/value
                "stopID = ?", // selections
                new String[] { String.valueOf(stopid) }); //selection args

        db.close();
        return i;
    }

    public boolean isStopSaved(String stopId) {
        String query = "SELECT 1 FROM stops WHERE stopID = ?";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(stopId) });
        // moveToFirst is true exactly when some row matched, which is all this check needs.
        boolean result = cursor.moveToFirst();
        cursor.close();
        return result;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Dropping and recreating the table erases every saved stop when the version passed to the
        // constructor rises.
        db.execSQL("DROP TABLE IF EXISTS stops");
        this.onCreate(db);
    }
}
