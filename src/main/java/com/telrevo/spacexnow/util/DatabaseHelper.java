/*
 * Stores app data in SQLite across four tables: upcoming and past missions, notifications, and
 * stats. Each table has a drop-then-create method, an add method that inserts one row, and a
 * getAll method that returns every row as model objects. Each add and getAll call opens the
 * database through the helper and closes it before returning. onCreate and onUpgrade both rebuild
 * all four tables, so an upgrade discards every stored row. getAllNotifications also filters rows
 * by type using switches stored in SharedPreferences.
 */
package com.telrevo.spacexnow.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telrevo.spacexnow.models.Mission;
import com.telrevo.spacexnow.models.Notification;
import com.telrevo.spacexnow.models.Stat;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "spacexnow.db";
    /**
     * Raising this value makes onUpgrade run on the next open, which drops and recreates all four
     * tables.
     */
    private static final int DATABASE_VERSION = 1;
    private SQLiteDatabase db;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Can throw SQLException if the database cannot be opened. It returns this so calls can be
     * chained.
     */
    public DatabaseHelper open() throws SQLException {
        db = this.getWritableDatabase();
        return this;
    }

    @Override
    public void close() {
        super.close();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Simply drops tables and re-creates
        // Better solution would be backup and restore
        createUpcoming(db);
        createPast(db);
        createNotifications(db);
        createStats(db);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs when the database file is first created, so the DROP in each create method finds
        // nothing to remove here.
        createUpcoming(db);
        createPast(db);
        createNotifications(db);
        createStats(db);
    }

    /**
     * The framework passes its own handle inside onCreate and onUpgrade, and that handle must be
     * used there, because calling getWritableDatabase from inside those callbacks fails as a
     * recursive open. Passing null instead makes the method open and close its own handle, which
     * lets callers empty the table at any other time.
     */
    public void createUpcoming(SQLiteDatabase db) {
        SQLiteDatabase mydb = db;
        if (mydb == null) {
            mydb = this.getWritableDatabase();
        }

        // Dropping first means a call on an existing database also deletes every stored upcoming
        // row.
        mydb.execSQL("DROP TABLE IF EXISTS upcoming");
        // There is no primary key, so adding the same mission twice stores two rows with the same
        // id.
        mydb.execSQL("CREATE TABLE upcoming (" +
                "id INTEGER NOT NULL," +
                "title TEXT NOT NULL, " +
                "customer TEXT NOT NULL, " +
                "orbit TEXT NOT NULL, " +
                "vehicle TEXT NOT NULL, " +
                "booster_serial TEXT NOT NULL, " +
                "booster TEXT NOT NULL, " +
                "site TEXT NOT NULL, " +
                "timestamp TEXT NOT NULL, " +
                "net_status TEXT NOT NULL, " +
                "outcome TEXT NOT NULL, " +
                "patch TEXT NOT NULL, " +
                "patch_credit TEXT NOT NULL, " +
                "landing_type TEXT NOT NULL, " +
                "landing_outcome TEXT NOT NULL " +
                "); ");

        // Only close the database if it was opened here.
        if (db == null) {
            mydb.close();
        }
    }

    /**
     * Same contract as createUpcoming, applied to the past table.
     */
    public void createPast(SQLiteDatabase db) {
        SQLiteDatabase mydb = db;
        if (mydb == null) {
            mydb = this.getWritableDatabase();
        }

        mydb.execSQL("DROP TABLE IF EXISTS past");
        mydb.execSQL("CREATE TABLE past (" +
                "id INTEGER NOT NULL," +
                "title TEXT NOT NULL, " +
                "customer TEXT NOT NULL, " +
                "orbit TEXT NOT NULL, " +
                "vehicle TEXT NOT NULL, " +
                "booster_serial TEXT NOT NULL, " +
                "booster TEXT NOT NULL, " +
                "site TEXT NOT NULL, " +
                "timestamp TEXT NOT NULL, " +
                "net_status TEXT NOT NULL, " +
                "outcome TEXT NOT NULL, " +
                "patch TEXT NOT NULL, " +
                "patch_credit TEXT NOT NULL, " +
                "landing_type TEXT NOT NULL, " +
                "landing_outcome TEXT NOT NULL " +
                "); ");

        // Only close the database if it was opened here.
        if (db == null) {
            mydb.close();
        }
    }

    /**
     * Same contract as createUpcoming; date is stored as text, and reads order by id.
     */
    public void createNotifications(SQLiteDatabase db) {
        SQLiteDatabase mydb = db;
        if (mydb == null) {
            mydb = this.getWritableDatabase();
        }

        mydb.execSQL("DROP TABLE IF EXISTS notifications");
        mydb.execSQL("CREATE TABLE notifications (" +
                "id INTEGER NOT NULL," +
                "type TEXT NOT NULL, " +
                "service TEXT NOT NULL, " +
                "scheme TEXT NOT NULL, " +
                "url TEXT NOT NULL, " +
                "message TEXT NOT NULL, " +
                "date TEXT NOT NULL, " +
                "logo_url TEXT NOT NULL " +
                "); ");

        // Only close the database if it was opened here.
        if (db == null) {
            mydb.close();
        }
    }

    /**
     * Same contract as createUpcoming; value is stored as text whatever it represents.
     */
    public void createStats(SQLiteDatabase db) {
        SQLiteDatabase mydb = db;
        if (mydb == null) {
            mydb = this.getWritableDatabase();
        }

        mydb.execSQL("DROP TABLE IF EXISTS stats");
        mydb.execSQL("CREATE TABLE stats (" +
                "id INTEGER NOT NULL," +
                "name TEXT NOT NULL, " +
                "value TEXT NOT NULL " +
                "); ");

        // Only close the database if it was opened here.
        if (db == null) {
            mydb.close();
        }
    }

    /**
     * Copies every Mission field into a ContentValues keyed by column name. If any String is null,
     * insert rejects the row because of the NOT NULL columns; it returns -1 rather than throwing.
     */
    public void addUpcoming(Mission mission) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("id", mission.getId());
        values.put("title", mission.getTitle());
        values.put("customer", mission.getCustomer());
        values.put("orbit", mission.getOrbit());
        values.put("vehicle", mission.getVehicle());
        values.put("booster_serial", mission.getBoosterSerial());
        values.put("booster", mission.getBooster());
        values.put("site", mission.getSite());
        values.put("timestamp", mission.getTimestamp());
        values.put("net_status", mission.getNetStatus());
        values.put("outcome", mission.getOutcome());
        values.put("patch", mission.getPatch());
        values.put("patch_credit", mission.getPatch_credit());
        values.put("landing_type", mission.getLanding_type());
        values.put("landing_outcome", mission.getLanding_outcome());

        db.insert("upcoming", null, values);
        // Closes after every insert, so adding N missions takes N separate open and close cycles.
        db.close();
    }

    /**
     * Same mapping as addUpcoming, but writes to the past table.
     */
    public void addPast(Mission mission) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("id", mission.getId());
        values.put("title", mission.getTitle());
        values.put("customer", mission.getCustomer());
        values.put("orbit", mission.getOrbit());
        values.put("vehicle", mission.getVehicle());
        values.put("booster_serial", mission.getBoosterSerial());
        values.put("booster", mission.getBooster());
        values.put("site", mission.getSite());
        values.put("timestamp", mission.getTimestamp());
        values.put("net_status", mission.getNetStatus());
        values.put("outcome", mission.getOutcome());
        values.put("patch", mission.getPatch());
        values.put("patch_credit", mission.getPatch_credit());
        values.put("landing_type", mission.getLanding_type());
        values.put("landing_outcome", mission.getLanding_outcome());

        db.insert("past", null, values);
        db.close();
    }

    /**
     * getLogoURL maps to the logo_url column.
     */
    public void addNotification(Notification notification) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("id", notification.getId());
        values.put("type", notification.getType());
        values.put("service", notification.getService());
        values.put("scheme", notification.getScheme());
        values.put("url", notification.getUrl());
        values.put("message", notification.getMessage());
        values.put("date", notification.getDate());
        values.put("logo_url", notification.getLogoURL());

        db.insert("notifications", null, values);
        db.close();
    }

    /**
     * Inserts one name and value pair; the stats table also allows duplicate ids.
     */
    public void addStat(Stat stat) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("id", stat.getId());
        values.put("name", stat.getName());
        values.put("value", stat.getValue());

        db.insert("stats", null, values);
        db.close();
    }

    /**
     * Returns every upcoming row, ordered by the timestamp text.
     */
    public List<Mission> getAllUpcoming() {
        String[] columns = {
                "id",
                "title",
                "customer",
                "orbit",
                "vehicle",
                "booster_serial",
                "booster",
                "site",
                "timestamp",
                "net_status",
                "outcome",
                "patch",
                "patch_credit",
                "landing_type",
                "landing_outcome"
        };

        List<Mission> recordsList = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();

        // The column is TEXT, so ordering is lexical. For example, "1000" sorts before "900"
        // because '1' is less than '9', so numeric order holds only when every timestamp has the
        // same number of digits.
        String sortOrder =
                "timestamp ASC";

        // No selection arguments are given, so the whole table is read.
        Cursor cursor = db.query("upcoming", columns, null, null, null, null, sortOrder);

        // On an empty table moveToFirst returns false and an empty list is returned.
        if (cursor.moveToFirst()) {
            do {
                Mission mission = new Mission();
                // Reads the integer column in its text form and parses it back to an int.
                mission.setId(Integer.parseInt(cursor.getString(cursor.getColumnIndex("id"))));
                mission.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                mission.setCustomer(cursor.getString(cursor.getColumnIndex("customer")));
                mission.setOrbit(cursor.getString(cursor.getColumnIndex("orbit")));
                mission.setVehicle(cursor.getString(cursor.getColumnIndex("vehicle")));
                mission.setBoosterSerial(cursor.getString(cursor.getColumnIndex("booster_serial")));
                mission.setBooster(cursor.getString(cursor.getColumnIndex("booster")));
                mission.setSite(cursor.getString(cursor.getColumnIndex("site")));
                mission.setTimestamp(cursor.getString(cursor.getColumnIndex("timestamp")));
                mission.setNetStatus(cursor.getString(cursor.getColumnIndex("net_status")));
                mission.setOutcome(cursor.getString(cursor.getColumnIndex("outcome")));
                mission.setPatch(cursor.getString(cursor.getColumnIndex("patch")));
                mission.setPatch_credit(cursor.getString(cursor.getColumnIndex("patch_credit")));
                mission.setLanding_type(cursor.getString(cursor.getColumnIndex("landing_type")));
                mission.setLanding_outcome(cursor.getString(cursor.getColumnIndex("landing_outcome")));


                recordsList.add(mission);
            } while (cursor.moveToNext());
        }

        // The cursor is closed before the database it reads from.
        cursor.close();
        db.close();
        return recordsList;
    }

    /**
     * Same mapping as getAllUpcoming, but reads from the past table.
     */
    public List<Mission> getAllPast() {
        String[] columns = {
                "id",
                "title",
                "customer",
                "orbit",
                "vehicle",
                "booster_serial",
                "booster",
                "site",
                "timestamp",
                "net_status",
                "outcome",
                "patch",
                "patch_credit",
                "landing_type",
                "landing_outcome"
        };

        List<Mission> recordsList = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();

        // Descending, so the lexically largest timestamp comes first, with the same digit-count
        // caveat as the upcoming sort.
        String sortOrder =
                "timestamp DESC";

        Cursor cursor = db.query("past", columns, null, null, null, null, sortOrder);

        if (cursor.moveToFirst()) {
            do {
                Mission mission = new Mission();
                mission.setId(Integer.parseInt(cursor.getString(cursor.getColumnIndex("id"))));
                mission.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                mission.setCustomer(cursor.getString(cursor.getColumnIndex("customer")));
                mission.setOrbit(cursor.getString(cursor.getColumnIndex("orbit")));
                mission.setVehicle(cursor.getString(cursor.getColumnIndex("vehicle")));
                mission.setBoosterSerial(cursor.getString(cursor.getColumnIndex("booster_serial")));
                mission.setBooster(cursor.getString(cursor.getColumnIndex("booster")));
                mission.setSite(cursor.getString(cursor.getColumnIndex("site")));
                mission.setTimestamp(cursor.getString(cursor.getColumnIndex("timestamp")));
                mission.setNetStatus(cursor.getString(cursor.getColumnIndex("net_status")));
                mission.setOutcome(cursor.getString(cursor.getColumnIndex("outcome")));
                mission.setPatch(cursor.getString(cursor.getColumnIndex("patch")));
                mission.setPatch_credit(cursor.getString(cursor.getColumnIndex("patch_credit")));
                mission.setLanding_type(cursor.getString(cursor.getColumnIndex("landing_type")));
                mission.setLanding_outcome(cursor.getString(cursor.getColumnIndex("landing_outcome")));

                recordsList.add(mission);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();
        return recordsList;
    }

    /**
     * Returns stored notifications with the largest id first, after removing rows whose type is
     * excluded outright or is switched off in prefs.
     */
    public List<Notification> getAllNotifications(SharedPreferences prefs) {
        String[] columns = {
                "id",
                "type",
                "service",
                "scheme",
                "url",
                "message",
                "date",
                "logo_url"
        };

        List<Notification> recordsList = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();

        String sortOrder =
                "id DESC";

        Cursor cursor = db.query("notifications", columns, null, null, null, null, sortOrder);

        if (cursor.moveToFirst()) {
            do {
                // These four types are dropped whatever the settings say; the match ignores case.
                if (!cursor.getString(cursor.getColumnIndex("type")).equalsIgnoreCase("r_spacexlounge_new") &&
                        !cursor.getString(cursor.getColumnIndex("type")).equalsIgnoreCase("r_spacexlounge_popular") &&
                        !cursor.getString(cursor.getColumnIndex("type")).equalsIgnoreCase("r_spacexmasterrace_new") &&
                        !cursor.getString(cursor.getColumnIndex("type")).equalsIgnoreCase("r_spacexmasterrace_popular")) {
                    // Each nested test drops a row only when its type matches and the setting is
                    // false. Every setting defaults to true except redditNewSetting. For example,
                    // a "twitter" row with no stored setting is kept, while a "redditnew" row with
                    // no stored setting is dropped.
                    if (!cursor.getString(cursor.getColumnIndex("type")).equalsIgnoreCase("manifest") ||
                            prefs.getBoolean("manifestSetting", true)) {
                        // Unlike the other tests, this one uses contains and is case-sensitive:
                        // any type holding "launch" as a substring falls under launchSetting, but
                        // "Launch" does not.
                        if (!cursor.getString(cursor.getColumnIndex("type")).contains("launch") ||
                                prefs.getBoolean("launchSetting", true)) {
                            if (!cursor.getString(cursor.getColumnIndex("type")).equalsIgnoreCase("twitter") ||
                                    prefs.getBoolean("twitterSetting", true)) {
                                if (!cursor.getString(cursor.getColumnIndex("type")).equalsIgnoreCase("redditnew") ||
                                        prefs.getBoolean("redditNewSetting", false)) {
                                    if (!cursor.getString(cursor.getColumnIndex("type")).equalsIgnoreCase("reddit") ||
                                            prefs.getBoolean("redditSetting", true)) {
                                        if (!cursor.getString(cursor.getColumnIndex("type")).equalsIgnoreCase("youtube") ||
                                                prefs.getBoolean("youtubeSetting", true)) {
                                            if (!cursor.getString(cursor.getColumnIndex("type")).equalsIgnoreCase("webcast") ||
                                                    prefs.getBoolean("webcastSetting", true)) {
                                                if (!cursor.getString(cursor.getColumnIndex("type")).equalsIgnoreCase("flickr") ||
                                                        prefs.getBoolean("flickrSetting", true)) {
                                                    // Built only for rows that pass every filter above.
                                                    Notification notification = new Notification();
                                                    notification.setId(Integer.parseInt(cursor.getString(cursor.getColumnIndex("id"))));
                                                    notification.setType(cursor.getString(cursor.getColumnIndex("type")));
                                                    notification.setService(cursor.getString(cursor.getColumnIndex("service")));
                                                    notification.setScheme(cursor.getString(cursor.getColumnIndex("scheme")));
                                                    notification.setUrl(cursor.getString(cursor.getColumnIndex("url")));
                                                    notification.setMessage(cursor.getString(cursor.getColumnIndex("message")));
                                                    notification.setDate(cursor.getString(cursor.getColumnIndex("date")));
                                                    notification.setLogoURL(cursor.getString(cursor.getColumnIndex("logo_url")));

                                                    recordsList.add(notification);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();
        return recordsList;
    }

    /**
     * Returns every stat in ascending id order.
     */
    public List<Stat> getAllStats() {
        String[] columns = {
                "id",
                "name",
                "value"
        };

        List<Stat> recordsList = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();

        String sortOrder =
                "id ASC";

        Cursor cursor = db.query("stats", columns, null, null, null, null, sortOrder);

        if (cursor.moveToFirst()) {
            do {
                Stat stat = new Stat();
                // Same text-to-int parse as the mission id.
                stat.setId(Integer.parseInt(cursor.getString(cursor.getColumnIndex("id"))));
                stat.setName(cursor.getString(cursor.getColumnIndex("name")));
                stat.setValue(cursor.getString(cursor.getColumnIndex("value")));

                recordsList.add(stat);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();
        return recordsList;
    }
}
