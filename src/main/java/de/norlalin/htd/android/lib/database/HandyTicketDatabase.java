/*
 * Stores the app's local data in SQLite: tariff catalogs, favourites, saved points, tickets,
 * messages, config values, inquiries, documents, disruption notices, styling rows and per-tariff
 * word lists. It also builds and migrates that schema. Callers get one shared helper from
 * getInstance. Each public method fetches a readable or writable handle into the shared db field,
 * runs its SQL and turns cursor rows into model objects through their Cursor constructors. Most
 * writes first look for an existing row by its natural key, then choose INSERT or UPDATE, and log
 * any SQLException instead of rethrowing it. onCreate builds the version-21 layout directly, while
 * onUpgrade replays the upgradeToVn steps one version at a time.
 */
package de.norlalin.htd.android.lib.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ausk.AuskunftMessage;
import de.norlalin.htd.android.lib.dbobj.Catalog;
import de.norlalin.htd.android.lib.dbobj.Document;
import de.norlalin.htd.android.lib.dbobj.KvpEntry;
import de.norlalin.htd.android.lib.dbobj.Message;
import de.norlalin.htd.android.lib.dbobj.Point;
import de.norlalin.htd.android.lib.dbobj.Ticket2;
import de.norlalin.htd.android.lib.dbobj.XmlRecord;
import de.norlalin.htd.android.lib.util.AppConfig;
import de.norlalin.htd.android.lib.util.AppPrefs;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.FileUtils;
import de.norlalin.htd.android.lib.util.LogHelper;
import de.norlalin.htd.android.lib.util.OrgListEntry;
import de.norlalin.htd.android.lib.util.SqlUtil;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.util.StyleInfoTable;
import de.norlalin.htd.android.lib.ConnectorRouter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Helper for a single database file at schema version 21. The static instance and appContext are
 * shared by every caller, and resetDatabase clears both of them.
 */
public final class HandyTicketDatabase extends SQLiteOpenHelper {
    private static final String tag = "DBHandler";
    /**
     * Created on the first getInstance call. resetDatabase sets it back to null, so the next
     * getInstance builds a fresh helper against the recreated file.
     */
    public static HandyTicketDatabase instance;
    /**
     * Overwritten by every constructor call. It is read by storeTarif, getPoints, resetConfig and
     * resetDatabase, and it stays null after resetDatabase until another helper is constructed.
     */
    public static Context appContext;
    /**
     * Holds the handle from the most recent getReadableDatabase or getWritableDatabase call.
     * deleteTarifData uses it without fetching a handle, so a caller must set it first, as
     * deleteTarif does.
     */
    public SQLiteDatabase db = null;

    /**
     * The version argument 21 decides the lifecycle. A file without a schema gets onCreate, and a
     * file with a lower stored version gets onUpgrade with that old version and 21.
     */
    public HandyTicketDatabase(Context context) {
        super(context, "HandyTicket_Deutschland", null, 21);
        appContext = context;
    }

    /**
     * The context only matters on the first call. Later calls return the existing helper and
     * ignore their argument.
     */
    public static HandyTicketDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new HandyTicketDatabase(context);
        }

        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        LogHelper.debug(tag, "onCreate");
        String sqlString = "CREATE TABLE IF NOT EXISTS tarife(id_kvp integer primary key,name varchar(100),ver varchar(10),reg_url varchar(100),is_external varchar(100),assortmentDescr varchar(100),xml_data text,lists varchar(1000))";
        db.execSQL(sqlString);
        sqlString = "CREATE TABLE IF NOT EXISTS templateVersions(id integer primary key,id_kvp integer,version integer)";
        db.execSQL(sqlString);
        sqlString = "CREATE TABLE IF NOT EXISTS favoriten(id integer primary key AUTOINCREMENT,id_kvp integer,typ integer,disp_name varchar(50),beschreibung varchar(255),ver varchar(10),date_creation integer,xml_data varchar(10000))";
        db.execSQL(sqlString);
        // dtime holds the insert time in epoch milliseconds, which storePoint writes.
        sqlString = "CREATE TABLE IF NOT EXISTS points(id integer primary key AUTOINCREMENT,id_pv integer,ort varchar(100),point varchar(100),ptyp integer,extid varchar(100), nr varchar(100), usage integer, haltestelleText varchar(100),haltestelleId varchar(100),ortHaltestelleText varchar(100),ortHaltestelleId varchar(100),ortHstVon varchar(100),ortHstNach varchar(100),strasseHausnummerText varchar(100),strasseHausnummerId varchar(100),ortStrasseHausnummerText varchar(100),ortStrasseHausnummerId varchar(100),adresseText varchar(100),adresseId varchar(100),ortAdresseVon varchar(100),ortAdresseNach varchar(100),poiText varchar(100),poiId varchar(100),ortPoiText varchar(100),ortPoiId varchar(100),ortPoiVon varchar(100),ortPoiNach varchar(100),datumZeit varchar(100),datumZeitSoll varchar(100),platform varchar(100),ipsConnectionId blob,dtime long)";
        db.execSQL(sqlString);
        // ticketId carries no UNIQUE constraint. storeTicket keeps one row per ticketId by looking
        // it up before choosing INSERT or UPDATE.
        sqlString = "CREATE TABLE IF NOT EXISTS berechtigung(id integer primary key AUTOINCREMENT,id_kvp integer,id_pv integer,ticketId varchar(100),sicherheitsMerkmal varchar(100),beschreibung varchar(1000),preis varchar(15),barcode varchar(1000),gueltigBeginn varchar(20),gueltigEnde varchar(20),stornoEnde varchar(20),favorit varchar(10000),tarifinfo varchar(10000),logo varchar(10000),credentials01 varchar(100),credentials02 varchar(100),credentials03 varchar(100),kontrolGrafik varchar(10000),external varchar(10),status varchar(10),kaufZeitpunkt varchar(20),user integer,komfort integer,quality integer,area integer,time integer,ident varchar(100),fromValue varchar(100),fromHstId varchar(100),needFromTo integer,fromHst varchar(100),kontrollmedium varchar(100),startZoneId varchar(10),nutzerName varchar(1000),nutzerBirthday varchar(1000),nutzerMedia varchar(1000),startOrt varchar(1000),startHst varchar(1000),secureImage varchar(10000),raumnummer varchar(100),ticketType varchar(100),zielZoneId varchar(10))";
        db.execSQL(sqlString);
        sqlString = "CREATE TABLE IF NOT EXISTS mitteilung(id integer primary key AUTOINCREMENT,title varchar(100),msg varchar(256),mdate long,gelesen integer)";
        db.execSQL(sqlString);
        sqlString = "CREATE TABLE IF NOT EXISTS config(id integer primary key AUTOINCREMENT,name varchar(100),value varchar(100))";
        db.execSQL(sqlString);
        sqlString = "CREATE TABLE IF NOT EXISTS auskunftanfrage(id integer primary key AUTOINCREMENT,id_kvp integer,typ integer,xml_data varchar(10000))";
        db.execSQL(sqlString);
        sqlString = "CREATE TABLE IF NOT EXISTS docs(id integer primary key AUTOINCREMENT,kvp integer,docname varchar(80),doctype varchar(4),docdate varchar(20))";
        db.execSQL(sqlString);
        // No primary key. replaceDisruptions replaces all rows of one kvp at a time, and
        // getDisruptions reads them newest first by dt.
        sqlString = "CREATE TABLE IF NOT EXISTS stoer(kvp integer,dt long,msg varchar(10000),html_content varchar(500000),url varchar(10000))";
        db.execSQL(sqlString);
        sqlString = "CREATE TABLE IF NOT EXISTS kontroll_daten(id integer primary key AUTOINCREMENT,geschlecht varchar(1),geburtsdatum varchar(10),name varchar(100),vorname varchar(1000))";
        db.execSQL(sqlString);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String sqlString;
        LogHelper.debug(tag, "onUpgrade: " + oldVersion + " -> " + newVersion);
        int version = oldVersion;

        while (++version <= newVersion) {
            switch(version) {
                // The extra increment combines with the loop's own increment. Starting from
                // version 1, case 2 runs, version becomes 3, and the loop moves it to 4, so
                // upgradeToV4 runs next and upgradeToV3 is skipped.
                case 2:
                    this.upgradeToV2(db);
                    // the version 2 upgrade already contains the changes of version 3
                    ++version;
                    break;
                case 3:
                    this.upgradeToV3(db);
                    break;
                case 4:
                    this.upgradeToV4(db);
                    break;
                case 5:
                    this.upgradeToV5(db);
                    break;
                case 6:
                    this.upgradeToV6(db);
                    break;
                case 7:
                    this.upgradeToV7(db);
                    break;
                case 8:
                    this.upgradeToV8(db);
                    break;
                case 9:
                    this.upgradeToV9(db);
                    break;
                case 10:
                    this.upgradeToV10(db);
                    break;
                case 11:
                    this.upgradeToV11(db);
                    break;
                case 12:
                    this.upgradeToV12(db);
                    break;
                case 13:
                    this.upgradeToV13(db);
                    break;
                case 14:
                    this.upgradeToV14(db);
                    break;
                case 15:
                    this.upgradeToV15(db);
                    break;
                case 16:
                    this.upgradeToV16(db);
                    break;
                case 17:
                    this.upgradeToV17(db);
                    break;
                case 18:
                    this.upgradeToV18(db);
                    break;
                case 19:
                    this.upgradeToV19(db);
                    break;
                case 20:
                    this.upgradeToV20(db);
                    break;
                case 21:
                    this.upgradeToV21(db);
                    break;
                // Any step number without its own case drops the listed tables and rebuilds the
                // whole schema through onCreate. Setting version to newVersion then ends the loop,
                // so no later step runs on top of the fresh tables. templateVersions and
                // kontroll_daten are not dropped here, and onCreate's IF NOT EXISTS keeps them as
                // they are.
                default:
                    sqlString = "DROP TABLE IF EXISTS tarife";
                    db.execSQL(sqlString);
                    sqlString = "DROP TABLE IF EXISTS topseller";
                    db.execSQL(sqlString);
                    sqlString = "DROP TABLE IF EXISTS favoriten";
                    db.execSQL(sqlString);
                    sqlString = "DROP TABLE IF EXISTS points";
                    db.execSQL(sqlString);
                    sqlString = "DROP TABLE IF EXISTS berechtigung";
                    db.execSQL(sqlString);
                    sqlString = "DROP TABLE IF EXISTS mitteilung";
                    db.execSQL(sqlString);
                    sqlString = "DROP TABLE IF EXISTS config";
                    db.execSQL(sqlString);
                    sqlString = "DROP TABLE IF EXISTS auskunftanfrage";
                    db.execSQL(sqlString);
                    sqlString = "DROP TABLE IF EXISTS docs";
                    db.execSQL(sqlString);
                    sqlString = "DROP TABLE IF EXISTS stoer";
                    db.execSQL(sqlString);
                    this.onCreate(db);
                    version = newVersion;
            }
        }

    }

    /**
     * Creates the auskunftanfrage and docs tables and rebuilds points from scratch, which discards
     * all stored points. It adds three berechtigung columns without checking for them first,
     * unlike upgradeToV3, which tests each one with columnExists.
     */
    public final void upgradeToV2(SQLiteDatabase db) {
        LogHelper.debug(tag, "creating table: auskunftanfrage");
        String sqlString = "CREATE TABLE IF NOT EXISTS auskunftanfrage(id integer primary key AUTOINCREMENT,id_kvp integer,typ integer,xml_data varchar(10000))";
        db.execSQL(sqlString);
        LogHelper.debug(tag, "creating table: docs");
        sqlString = "CREATE TABLE IF NOT EXISTS docs(id integer primary key AUTOINCREMENT,kvp integer,docname varchar(80),doctype varchar(4),docdate varchar(20))";
        db.execSQL(sqlString);
        sqlString = "DROP TABLE IF EXISTS points";
        db.execSQL(sqlString);
        sqlString = "CREATE TABLE IF NOT EXISTS points(id integer primary key AUTOINCREMENT,id_pv integer,ort varchar(100),point varchar(100),ptyp integer,extid varchar(100), nr varchar(100), haltestelleText varchar(100),haltestelleId varchar(100),ortHaltestelleText varchar(100),ortHaltestelleId varchar(100),ortHstVon varchar(100),ortHstNach varchar(100),strasseHausnummerText varchar(100),strasseHausnummerId varchar(100),ortStrasseHausnummerText varchar(100),ortStrasseHausnummerId varchar(100),adresseText varchar(100),adresseId varchar(100),ortAdresseVon varchar(100),ortAdresseNach varchar(100),poiText varchar(100),poiId varchar(100),ortPoiText varchar(100),ortPoiId varchar(100),ortPoiVon varchar(100),ortPoiNach varchar(100),datumZeit varchar(100),datumZeitSoll varchar(100),platform varchar(100),ipsConnectionId blob,usage integer)";
        db.execSQL(sqlString);
        LogHelper.debug(tag, "new column to table berechtigung");
        sqlString = "ALTER TABLE berechtigung ADD COLUMN tarifinfo varchar(10000)";
        db.execSQL(sqlString);
        sqlString = "ALTER TABLE berechtigung ADD COLUMN id_pv integer";
        db.execSQL(sqlString);
        sqlString = "ALTER TABLE berechtigung ADD COLUMN kaufZeitpunkt varchar(20)";
        db.execSQL(sqlString);
    }

    /**
     * Keeps the points table only if it has rows and every row can be read through the Point
     * cursor constructor. If the table is empty or reading throws, deleteFlag stays true and the
     * table is dropped and recreated empty.
     */
    public final void upgradeToV3(SQLiteDatabase db) {
        String sqlString;
        boolean deleteFlag = true;
        Cursor cursor = null;

        try {
            cursor = db.rawQuery("SELECT * FROM points", null);
            if (cursor.moveToFirst()) {
                do {
                    new Point(cursor);
                } while (cursor.moveToNext());

                // This is reached only after the whole loop has finished, so a single row that
                // cannot be read leaves the flag set.
                deleteFlag = false;
            }

            cursor.close();
        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (deleteFlag) {
            sqlString = "DROP TABLE IF EXISTS points";
            db.execSQL(sqlString);
            sqlString = "CREATE TABLE IF NOT EXISTS points(id integer primary key AUTOINCREMENT,id_pv integer,ort varchar(100),point varchar(100),ptyp integer,extid varchar(100), nr varchar(100), haltestelleText varchar(100),haltestelleId varchar(100),ortHaltestelleText varchar(100),ortHaltestelleId varchar(100),ortHstVon varchar(100),ortHstNach varchar(100),strasseHausnummerText varchar(100),strasseHausnummerId varchar(100),ortStrasseHausnummerText varchar(100),ortStrasseHausnummerId varchar(100),adresseText varchar(100),adresseId varchar(100),ortAdresseVon varchar(100),ortAdresseNach varchar(100),poiText varchar(100),poiId varchar(100),ortPoiText varchar(100),ortPoiId varchar(100),ortPoiVon varchar(100),ortPoiNach varchar(100),datumZeit varchar(100),datumZeitSoll varchar(100),platform varchar(100),ipsConnectionId blob,usage integer)";
            db.execSQL(sqlString);
        }

        // The columnExists guards let this step run on databases that already received these
        // columns through upgradeToV2 without a duplicate-column error.
        if (!this.columnExists(db, "berechtigung", "tarifinfo")) {
            sqlString = "ALTER TABLE berechtigung ADD COLUMN tarifinfo varchar(10000)";
            db.execSQL(sqlString);
        }

        if (!this.columnExists(db, "berechtigung", "id_pv")) {
            sqlString = "ALTER TABLE berechtigung ADD COLUMN id_pv integer";
            db.execSQL(sqlString);
        }

        if (!this.columnExists(db, "berechtigung", "kaufZeitpunkt")) {
            sqlString = "ALTER TABLE berechtigung ADD COLUMN kaufZeitpunkt varchar(20)";
            db.execSQL(sqlString);
        }

    }

    public final void upgradeToV4(SQLiteDatabase db) {
        // Adds the lists column that saveTarifEntries later fills with the entry's list
        // assignment.
        if (!this.columnExists(db, "tarife", "lists")) {
            String sqlString = "ALTER TABLE tarife ADD COLUMN lists varchar(1000)";
            db.execSQL(sqlString);
        }

    }

    /**
     * Drops and recreates stoer, so every stored disruption is discarded. replaceDisruptions
     * refills the table per kvp.
     */
    public final void upgradeToV5(SQLiteDatabase db) {
        String sqlString = "DROP TABLE IF EXISTS stoer";
        db.execSQL(sqlString);
        sqlString = "CREATE TABLE IF NOT EXISTS stoer(kvp integer,dt long,msg varchar(10000),html_content varchar(500000),url varchar(10000))";
        db.execSQL(sqlString);
    }

    public final void upgradeToV6(SQLiteDatabase db) {
        // Passes the upgrade's own handle because deleteAllPoints must not fetch one from the
        // helper while onUpgrade is running.
        this.deleteAllPoints(db);
    }

    /**
     * Rebuilds tarife through a copy. INSERT ... SELECT * copies by column position, so it works
     * only while tarife has exactly these six columns in this order. The copy drops the old table
     * and renames the new one into its place, and the step also removes the obsolete topseller
     * table.
     */
    public final void upgradeToV7(SQLiteDatabase db) {
        String sqlString = "CREATE TABLE IF NOT EXISTS tarife_temp (id_kvp integer primary key,name varchar(100),ver varchar(10),reg_url varchar(100),xml_data text,lists varchar(1000))";
        db.execSQL(sqlString);
        sqlString = "INSERT INTO tarife_temp SELECT * FROM tarife";
        db.execSQL(sqlString);
        sqlString = "DROP TABLE IF EXISTS tarife";
        db.execSQL(sqlString);
        sqlString = "ALTER TABLE tarife_temp RENAME TO tarife";
        db.execSQL(sqlString);
        sqlString = "DROP TABLE IF EXISTS topseller";
        db.execSQL(sqlString);
    }

    /**
     * The two addColumnIfMissing calls run first so that tarife ends up with the same eight
     * columns, in the same order, as tarife_temp. Only then can the positional SELECT * copy below
     * succeed. kontroll_daten is recreated empty, so any stored rows in it are lost.
     */
    public final void upgradeToV8(SQLiteDatabase db) {
        this.addColumnIfMissing(db, "tarife", "is_external", "varchar(100)");
        this.addColumnIfMissing(db, "tarife", "assortmentDescr", "varchar(100)");
        String sqlString = "DROP TABLE IF EXISTS kontroll_daten";
        db.execSQL(sqlString);
        sqlString = "CREATE TABLE IF NOT EXISTS kontroll_daten(id integer primary key AUTOINCREMENT,geschlecht varchar(1),geburtsdatum varchar(10),name varchar(100),vorname varchar(1000))";
        db.execSQL(sqlString);
        sqlString = "CREATE TABLE IF NOT EXISTS tarife_temp (id_kvp integer primary key,name varchar(100),ver varchar(10),reg_url varchar(100),xml_data text,lists varchar(1000),is_external varchar(100),assortmentDescr varchar(100))";
        db.execSQL(sqlString);
        sqlString = "INSERT INTO tarife_temp SELECT * FROM tarife";
        db.execSQL(sqlString);
        sqlString = "DROP TABLE IF EXISTS tarife";
        db.execSQL(sqlString);
        sqlString = "ALTER TABLE tarife_temp RENAME TO tarife";
        db.execSQL(sqlString);
    }

    /**
     * Each column is added only if missing, so running this step again does nothing.
     */
    public final void upgradeToV9(SQLiteDatabase db) {
        LogHelper.debug(tag, "Performing db upgrade to v9");
        addColumnIfMissing(db,"berechtigung", "logo", "varchar(10000)");
        addColumnIfMissing(db,"berechtigung", "credentials01", "varchar(100)");
        addColumnIfMissing(db,"berechtigung", "credentials02", "varchar(100)");
        addColumnIfMissing(db,"berechtigung", "credentials03", "varchar(100)");
        addColumnIfMissing(db,"berechtigung", "kontrolGrafik", "varchar(10000)");
        addColumnIfMissing(db,"berechtigung","external", "varchar(10)");
    }

    public final void upgradeToV10(SQLiteDatabase db) {
        LogHelper.debug(tag, "Performing db upgrade to v10");
        addColumnIfMissing(db,"berechtigung", "status", "varchar(10)");
    }

    public final void upgradeToV11(SQLiteDatabase db) {
        LogHelper.debug(tag, "Performing db upgrade to v11");
        this.addColumnIfMissing(db,"berechtigung", "user", "integer");
        this.addColumnIfMissing(db,"berechtigung", "komfort", "integer");
        this.addColumnIfMissing(db,"berechtigung", "quality", "integer");
        this.addColumnIfMissing(db,"berechtigung", "area", "integer");
        this.addColumnIfMissing(db,"berechtigung", "time", "integer");
        this.addColumnIfMissing(db,"berechtigung", "startZoneId", "varchar(10)");
        this.addColumnIfMissing(db,"berechtigung","zielZoneId", "varchar(10)");
    }

    public final void upgradeToV12(SQLiteDatabase db) {
        LogHelper.debug(tag, "Performing db upgrade to v11");
        // These columns back the ident, fromValue, fromHstId, needFromTo and fromHst values that
        // storeTicket writes.
        this.addColumnIfMissing(db,"berechtigung", "ident", "varchar(100)");
        this.addColumnIfMissing(db,"berechtigung", "fromValue", "varchar(100)");
        this.addColumnIfMissing(db,"berechtigung", "fromHstId", "varchar(100)");
        this.addColumnIfMissing(db,"berechtigung", "needFromTo", "integer");
        this.addColumnIfMissing(db,"berechtigung", "fromHst", "varchar(100)");
    }

    public final void upgradeToV13(SQLiteDatabase db) {
        // Creates the table that setTemplateVersion and getTemplateVersion use to store one
        // template version per kvp.
        String sqlString = "CREATE TABLE IF NOT EXISTS templateVersions(id integer primary key,id_kvp integer,version integer)";
        db.execSQL(sqlString);
    }

    public final void upgradeToV14(SQLiteDatabase db) {
        this.addColumnIfMissing(db,"berechtigung", "kontrollmedium", "varchar(100)");
    }

    public final void upgradeToV15(SQLiteDatabase db) {
        this.addColumnIfMissing(db,"berechtigung", "nutzerName", "varchar(1000)");
        this.addColumnIfMissing(db,"berechtigung", "nutzerBirthday", "varchar(1000)");
        this.addColumnIfMissing(db,"berechtigung", "nutzerMedia", "varchar(1000)");
    }

    public final void upgradeToV16(SQLiteDatabase db) {
        this.addColumnIfMissing(db,"berechtigung", "startOrt", "varchar(1000)");
        this.addColumnIfMissing(db,"berechtigung", "startHst", "varchar(1000)");
    }

    public final void upgradeToV17(SQLiteDatabase db) {
        this.addColumnIfMissing(db,"berechtigung", "secureImage", "varchar(10000)");
    }

    public final void upgradeToV18(SQLiteDatabase db) {
        // Supplies the column that getFavoritesByDate sorts on and that storeFavorite writes from
        // getDateCreation.
        this.addColumnIfMissing(db,"favoriten", "date_creation", "integer");
    }

    public final void upgradeToV19(SQLiteDatabase db) {
        // Brings points tables that were created with the older layout up to the column set that
        // storePoint inserts into. Each column is added only when it is absent.
        this.addColumnIfMissing(db,"points", "haltestelleText", "varchar(100)");
        this.addColumnIfMissing(db,"points", "haltestelleId", "varchar(100)");
        this.addColumnIfMissing(db,"points", "ortHaltestelleText", "varchar(100)");
        this.addColumnIfMissing(db,"points", "ortHaltestelleId", "varchar(100)");
        this.addColumnIfMissing(db,"points", "ortHstVon", "varchar(100)");
        this.addColumnIfMissing(db,"points", "ortHstNach", "varchar(100)");
        this.addColumnIfMissing(db,"points", "strasseHausnummerText", "varchar(100)");
        this.addColumnIfMissing(db,"points", "strasseHausnummerId", "varchar(100)");
        this.addColumnIfMissing(db,"points", "ortStrasseHausnummerText", "varchar(100)");
        this.addColumnIfMissing(db,"points", "ortStrasseHausnummerId", "varchar(100)");
        this.addColumnIfMissing(db,"points", "adresseText", "varchar(100)");
        this.addColumnIfMissing(db,"points", "adresseId", "varchar(100)");
        this.addColumnIfMissing(db,"points","ortAdresseVon", "varchar(100)");
        this.addColumnIfMissing(db,"points","ortAdresseNach", "varchar(100)");
        this.addColumnIfMissing(db,"points","poiText", "varchar(100)");
        this.addColumnIfMissing(db,"points","poiId", "varchar(100)");
        this.addColumnIfMissing(db,"points","ortPoiText", "varchar(100)");
        this.addColumnIfMissing(db,"points","ortPoiId", "varchar(100)");
        this.addColumnIfMissing(db,"points", "ortPoiVon", "varchar(100)");
        this.addColumnIfMissing(db,"points", "ortPoiNach", "varchar(100)");
        this.addColumnIfMissing(db,"points","datumZeit", "varchar(100)");
        this.addColumnIfMissing(db,"points", "datumZeitSoll", "varchar(100)");
        this.addColumnIfMissing(db,"points","platform", "varchar(100)");
        this.addColumnIfMissing(db,"points", "ipsConnectionId", "blob");
        this.addColumnIfMissing(db,"points", "date_creation", "integer");
    }

    public final void upgradeToV20(SQLiteDatabase db) {
        this.addColumnIfMissing(db,"berechtigung", "raumnummer", "varchar(100)");
    }

    public final void upgradeToV21(SQLiteDatabase db) {
        // This is the last step. Its number matches the version passed to the constructor, so
        // onUpgrade normally stops here.
        this.addColumnIfMissing(db,"berechtigung", "ticketType", "varchar(100)");
    }

    /**
     * Every upgrade step that adds columns goes through here, which makes those steps safe to
     * repeat. The table, column and type are joined straight into the statement, so they must be
     * plain identifiers and type names such as "varchar(100)".
     */
    public final void addColumnIfMissing(SQLiteDatabase db, String tableName, String columnName, String columnType) {
        if (!this.columnExists(db, tableName, columnName)) {
            String sqlString = "ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " " + columnType;
            db.execSQL(sqlString);
        }

    }

    /**
     * Counts the sqlite_master entries of type table with this exact name. It returns false when
     * the name or db is null or db is closed, and true when the count is at least one.
     */
    public final boolean tableExists(SQLiteDatabase db, String tableName) {
        boolean tableExists = false;
        if (tableName != null && db != null && db.isOpen()) {
            Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?", new String[]{"table", tableName});
            if (!cursor.moveToFirst()) {
                return false;
            }

            int count = cursor.getInt(0);
            cursor.close();
            tableExists = count > 0;
        }

        return tableExists;
    }

    /**
     * Converts every argument with String.valueOf, so numbers bind as decimal text (5 becomes "5")
     * and a null argument binds as the four-letter text "null" rather than SQL NULL.
     */
    private static String[] textArgs(Object... values) {
        String[] args = new String[values.length];
        for (int i = 0; i < values.length; ++i) {
            args[i] = String.valueOf(values[i]);
        }
        return args;
    }

    /**
     * SELECT with LIMIT 0 returns no rows but still exposes the column names, and getColumnIndex
     * gives -1 for a missing column. If the table does not exist, rawQuery throws, the error is
     * logged, and the method reports false.
     */
    public final boolean columnExists(SQLiteDatabase db, String tableName, String columnToCheck) {
        boolean exists = false;

        try {
            String sqlString = "SELECT * FROM " + tableName + " LIMIT 0";
            Cursor cursor = db.rawQuery(sqlString, null);
            exists = cursor.getColumnIndex(columnToCheck) != -1;
            cursor.close();
        } catch (Exception e) {
            LogHelper.debug(tag + " - e", "olumn exists an error occurred: " + e.getMessage());
        }

        return exists;
    }

    /**
     * Stores one tariff's XML under id_kvp, inserting the row the first time and replacing it
     * later. The name and ver columns are filled from AppConfig's config name and version, not
     * from the tariff itself. The XML is escaped into the statement text while name and ver are
     * bound.
     */
    public void storeTarif(int tarifId, String xmlData) {
        this.db = this.getWritableDatabase();
        String sqlString = "";
        AppConfig appConfig = AppConfig.getInstance(appContext);
        sqlString = "SELECT id_kvp FROM tarife WHERE id_kvp = " + tarifId;
        Cursor cursor = this.db.rawQuery(sqlString, null);
        String[] bindArgs = textArgs(appConfig.getConfigName(), appConfig.getVersion());
        // An empty result means no row with this id exists yet, so the method inserts one;
        // otherwise it updates the existing row.
        if (cursor.getCount() < 1) {
            sqlString = "INSERT INTO tarife(id_kvp, name, ver, xml_data) VALUES (" + tarifId + ", ?, ?, " + DatabaseUtils.sqlEscapeString(xmlData) + ")";
        } else {
            sqlString = "UPDATE tarife SET name = ?, ver = ?, xml_data = " + DatabaseUtils.sqlEscapeString(xmlData) + " WHERE id_kvp = " + tarifId;
        }

        try {
            this.db.execSQL(sqlString, bindArgs);
        } catch (SQLException e) {
            LogHelper.errorWithThrowable(tag, "SQLException in storeTarif: ", e);
        } finally {
            cursor.close();
        }

    }

    public boolean existsFavorite(KvpEntry favorite) {
        // A favourite exists when findFavoriteId finds a row for it, meaning any result other than
        // -1.
        return this.findFavoriteId(favorite) != -1;
    }

    /**
     * An entry whose id is not -1 is looked up by its id. An unsaved entry (id -1) is matched by
     * content instead: type 1 by name, kvp, type and XML, and types 2 and 4 by name, kvp and type.
     * Any other type keeps the lookup by id -1. The method returns the first matching id, or -1
     * when nothing matches.
     */
    public int findFavoriteId(KvpEntry favorite) {
        this.db = this.getWritableDatabase();
        String sqlString = "SELECT id FROM favoriten WHERE id = " + favorite.getId();
        String[] parts = null;
        int resultId = -1;
        if (favorite.getId() == -1) {
            switch(favorite.getType()) {
                case 1:
                    parts = textArgs(favorite.getDispName(), favorite.getKvpId(), favorite.getType(), favorite.getXmlData());
                    sqlString = "SELECT id FROM favoriten WHERE disp_name = ? AND id_kvp = ? AND typ = ? AND xml_data = ?";
                    break;
                case 2:
                case 4:
                    sqlString = "SELECT id FROM favoriten WHERE disp_name = " + SqlUtil.escapeSqlString(favorite.getDispName()) + " AND id_kvp = " + favorite.getKvpId() + " AND typ = " + favorite.getType();

            }
        }

        // parts stays null except in the type-1 case, because the other queries carry their values
        // inside the SQL text.
        Cursor cursor = this.db.rawQuery(sqlString, parts);
        if (cursor.moveToFirst()) {
            resultId = cursor.getInt(cursor.getColumnIndex("id"));
        }

        cursor.close();
        return resultId;
    }

    public void insertMessage(Message message) {
        this.db = this.getWritableDatabase();
        // The date is stored as epoch milliseconds and gelesen starts at 0, so a new message
        // appears in getMessages(true) until markMessageRead sets it to 1.
        String sqlString = "INSERT INTO mitteilung(title, msg, mdate, gelesen) VALUES (" + DatabaseUtils.sqlEscapeString(message.getTitle()) + "," + DatabaseUtils.sqlEscapeString(message.getText()) + "," + message.getDate().getTime() + ", 0)";

        try {
            this.db.execSQL(sqlString);
        } catch (SQLException e) {
            LogHelper.error(tag, "SQLException in insertMessage");
        }

    }

    /**
     * Writes isRead as 1 or 0. The result is false only when an SQLException occurs; an id that
     * matches no row still returns true.
     */
    public boolean markMessageRead(Message message) {
        this.db = this.getWritableDatabase();
        String sqlString = "UPDATE mitteilung SET gelesen = " + (message.isRead() ? 1 : 0) + " WHERE id = " + message.getId();

        try {
            this.db.execSQL(sqlString);
            return true;
        } catch (SQLException e) {
            LogHelper.error(tag, "SQLException in updateMitteilung");
            return false;
        }
    }

    /**
     * Keeps one version row per kvp by looking for an existing row before choosing INSERT or
     * UPDATE. Both values bind as text through textArgs.
     */
    public void setTemplateVersion(int kvp, String version) {
        this.db = this.getWritableDatabase();
        String sqlString = "";
        sqlString = "SELECT * FROM templateVersions WHERE id_kvp=" + kvp;
        Cursor cursor = this.db.rawQuery(sqlString, null);
        String[] bindArgs;
        if (cursor.getCount() < 1) {
            sqlString = "INSERT INTO templateVersions(id_kvp, version) VALUES (?, ?)";
            bindArgs = textArgs(kvp, version);
        } else {
            sqlString = "UPDATE templateVersions SET version = ? WHERE id_kvp = ?";
            bindArgs = textArgs(version, kvp);
        }

        try {
            this.db.execSQL(sqlString, bindArgs);
        } catch (SQLException e) {
            LogHelper.error(tag, "SQLException in setTemplateVersion");
        }

        cursor.close();
    }

    /**
     * If several rows share a kvp, the loop keeps the last one read. The result is an empty string
     * when there is none or when the query fails.
     */
    public String getTemplateVersion(int kvp) {
        this.db = this.getReadableDatabase();
        String sqlString = "";
        String version = "";
        sqlString = "SELECT version FROM templateVersions WHERE id_kvp=" + kvp;

        try {
            Cursor cursor = this.db.rawQuery(sqlString, null);
            if (cursor.moveToFirst()) {
                do {
                    version = cursor.getString(cursor.getColumnIndex("version"));
                } while (cursor.moveToNext());
            }

            cursor.close();
        } catch (SQLException e) {
            LogHelper.error(tag, "SQLException in getTemplateVersion");
        }

        return version;
    }

    /**
     * Takes the handle as a parameter because upgradeToV6 calls it inside onUpgrade, where asking
     * the helper for a database again is not allowed by SQLiteOpenHelper.
     */
    public final void deleteAllPoints(SQLiteDatabase db) {
        String sqlString = "DELETE FROM points";

        try {
            db.execSQL(sqlString);
        } catch (SQLException e) {
            LogHelper.error(tag, "SQLException in deleteOldPointsForKvb");
        }

    }

    /**
     * Keeps the tariff row and only empties xml_data, which drops it from countDownloadedTarifs.
     * It uses the shared db field as it is, so a caller must have set it beforehand.
     */
    public final void deleteTarifData(int kvp) {
        String sqlString = "UPDATE tarife SET xml_data='' WHERE id_kvp = " + kvp;

        try {
            this.db.execSQL(sqlString);
        } catch (SQLException e) {
            LogHelper.errorWithThrowable(tag, "SQLException in deleteTarifData (table=tarife). ", e);
        }

    }

    @SuppressLint({"DefaultLocale"})
    public void deleteTarif(int kvp, boolean deleteFavorites) {
        // This assignment must come before deleteTarifData, which uses the db field without
        // fetching a handle itself.
        this.db = this.getWritableDatabase();
        this.deleteTarifData(kvp);

        String sqlString;
        try {
            // Matches tables whose names begin with the kvp digits. getWordlistEntries builds its
            // table names as kvpId followed by the list name, so for kvp 7 this drops every table
            // whose name starts with 7.
            sqlString = "SELECT name FROM sqlite_master WHERE type='table' AND name like '" + kvp + "%'";
            Cursor cursor = this.db.rawQuery(sqlString, null);
            // The cursor starts before the first row, so each moveToNext call reaches the next
            // row, including the first.
            if (cursor.getCount() > 0) {
                while(cursor.moveToNext()) {
                    try {
                        sqlString = "DROP TABLE IF EXISTS '" + cursor.getString(cursor.getColumnIndex("name")) + "'";
                        this.db.execSQL(sqlString);
                    } catch (SQLException e) {
                        LogHelper.errorWithThrowable("DBHandler", "SQLException in deleteTarifData (2). ", e);
                    }
                }
            }

            cursor.close();
        } catch (SQLException e) {
            LogHelper.error(tag, "SQLException in deleteTarif");
        }

        sqlString = "SELECT * FROM docs WHERE kvp = " + kvp;

        Cursor cursor;
        try {
            // Reads the docs rows before they are deleted below, because each Document supplies
            // the region name of the file to remove.
            cursor = this.db.rawQuery(sqlString, null);
            if (cursor.getCount() > 0) {
                while(cursor.moveToNext()) {
                    Document document = new Document(cursor);
                    FileUtils.deleteFile(ConnectorRouter.getAppContext(), document.getRegionName());
                }
            }

            cursor.close();
        } catch (SQLException e) {
            LogHelper.error(tag, "SQLException in deleteDocuments");
        } catch (Exception e) {
        }

        // Template files are removed by prefix and the logo by its exact name. Both names contain
        // the kvp formatted by AppPrefs.leftPadNumber with width 5.
        String templatePrefix = "template_" + AppPrefs.leftPadNumber(kvp, 5) + "_";
        FileUtils.deleteFilesWithPrefix(ConnectorRouter.getAppContext(), templatePrefix);
        String logoPrefix = "logo_" + AppPrefs.leftPadNumber(kvp, 5) + ".png";
        FileUtils.deleteFile(ConnectorRouter.getAppContext(), logoPrefix);
        // Each delete runs on its own and logs its own failure, so a failing statement does not
        // block the rest. Favourites of this kvp survive unless deleteFavorites is true.
        ArrayList sqlStringArray = new ArrayList();
        sqlStringArray.add("DELETE FROM auskunftanfrage WHERE id_kvp = " + kvp);
        sqlStringArray.add("DELETE FROM docs WHERE kvp = " + kvp);
        if (deleteFavorites) {
            sqlStringArray.add("DELETE FROM favoriten WHERE id_kvp = " + kvp);
        }

        Iterator iterator = sqlStringArray.iterator();

        while(iterator.hasNext()) {
            String sql = (String)iterator.next();

            try {
                this.db.execSQL(sql);
            } catch (SQLException e) {
                LogHelper.error(tag, "SQLException when executing '" + sql + "' in deleteTarifData");
            }
        }

    }

    /**
     * Returns the kvp's disruptions ordered newest first by dt. On any failure while reading, the
     * stoer table is dropped and the method returns whatever it collected before the failure,
     * possibly nothing.
     */
    public Collection<AuskunftMessage> getDisruptions(int kvp) {
        Collection<AuskunftMessage> disruptions = new Vector();
        this.db = this.getReadableDatabase();
        String sqlString = "SELECT * FROM stoer WHERE kvp=" + kvp + " ORDER BY dt desc";

        try {
            Cursor cursor = this.db.rawQuery(sqlString, null);

            while(cursor.moveToNext()) {
                AuskunftMessage disruption = new AuskunftMessage(cursor);
                disruptions.add(disruption);
            }

            cursor.close();
        } catch (Exception e) {
            this.db.execSQL("DROP TABLE IF EXISTS stoer");
        }

        return disruptions;
    }

    public void createWordlistTable(String tableName) {
        this.db = this.getWritableDatabase();
        // The name is wrapped in single quotes so that names beginning with digits, such as those
        // built from a kvp, are accepted. The UNIQUE name column rejects a second copy of the same
        // word.
        String sqlString = "CREATE TABLE IF NOT EXISTS '" + tableName + "' (id INTEGER PRIMARY KEY AUTOINCREMENT, name varchar(100) UNIQUE)";
        this.db.execSQL(sqlString);
    }

    /**
     * Creates the list's table if needed, then adds the value only when no row with that exact
     * name exists. Single quotes in the value are doubled so the value stays a string literal.
     */
    public void storeWordlistEntry(String wordlistName, String wordlistValue) {
        this.db = this.getReadableDatabase();
        if (!this.tableExists(this.db, wordlistName)) {
            this.createWordlistTable(wordlistName);
        }

        this.db = this.getWritableDatabase();
        String sqlString = "";
        sqlString = "SELECT * FROM '" + wordlistName + "' WHERE name = '" + wordlistValue.replace("'", "''") + "'";
        Cursor cursor = this.db.rawQuery(sqlString, null);
        if (cursor.getCount() < 1) {
            sqlString = "INSERT INTO  '" + wordlistName + "' (name) VALUES ('" + wordlistValue.replace("'", "''") + "')";
        }

        try {
            this.db.execSQL(sqlString);
        } catch (SQLException e) {
            LogHelper.error(tag, "SQLException in storeWortlistEntry");
        }

        cursor.close();
    }

    /**
     * Inserts all values inside one transaction and expects the table to exist already, because it
     * does not create it. A duplicate value breaks the UNIQUE constraint, which throws and stops
     * the loop.
     */
    public void storeWordlistEntries(String wordlistName, Vector<String> wordlistValues) {
        this.db = this.getWritableDatabase();
        String sqlString = "";
        Iterator iterator = wordlistValues.iterator();
        this.db.beginTransaction();

        try {
            while(iterator.hasNext()) {
                sqlString = "INSERT INTO  '" + wordlistName + "' (name) VALUES ('" + ((String)iterator.next()).replace("'", "''") + "')";
                this.db.execSQL(sqlString);
            }
        } catch (SQLException e) {
            LogHelper.error(tag, "SQLException in storeWortlistEntry");
        }

        // The transaction is marked successful even after a caught SQLException, so rows inserted
        // before the failing value are committed.
        this.db.setTransactionSuccessful();
        this.db.endTransaction();
    }

    /**
     * The table name is the kvp id followed directly by the list name; for example, 12 and "orte"
     * give the table 12orte. The method returns null when that table does not exist, and an empty
     * list when it exists but has no rows.
     */
    public List<String> getWordlistEntries(int kvpId, String wordlistName) {
        String tableName = kvpId + wordlistName;
        this.db = this.getReadableDatabase();
        List<String> entries = null;
        if (this.tableExists(this.db, tableName)) {
            String entry = "";
            entries = new Vector();
            String sqlString = "SELECT * FROM  '" + tableName + "'";
            Cursor cursor = this.db.rawQuery(sqlString, null);
            if (cursor.moveToFirst()) {
                do {
                    entry = cursor.getString(cursor.getColumnIndex("name"));
                    entries.add(entry);
                } while(cursor.moveToNext());
            }

            cursor.close();
        }

        return entries;
    }

    public String findWordlistEntry(int kvpId, String wordlistName, String entryName) {
        String tableName = kvpId + wordlistName;
        this.db = this.getReadableDatabase();
        String value = "";
        if (this.tableExists(this.db, tableName)) {
            // UPPER on both sides makes the match ignore case. The method returns the name as
            // stored, and an empty string when the table or the row is missing.
            String sqlString = "SELECT * FROM  '" + tableName + "' WHERE UPPER(name) = UPPER('" + entryName.replace("'", "''") + "')";
            Cursor cursor = this.db.rawQuery(sqlString, null);
            if (cursor.moveToFirst()) {
                value = cursor.getString(cursor.getColumnIndex("name"));
            }

            cursor.close();
        }

        return value;
    }

    public String getPkvpTarifName() {
        String name = "";
        this.db = this.getReadableDatabase();
        // Joins the config row named pkvp to the tariff whose id_kvp equals its value. The result
        // is an empty string when pkvp is unset or names no stored tariff.
        String sqlString = "SELECT tarife.name FROM config INNER JOIN tarife ON value = id_kvp WHERE config.name = 'pkvp'";
        Cursor cursor = this.db.rawQuery(sqlString, null);
        if (cursor.moveToFirst()) {
            name = cursor.getString(0);
        }

        cursor.close();
        return name;
    }

    /**
     * Returns every tariff row, each wrapped in an OrgListEntry, in the order SQLite returns them.
     */
    public Vector<OrgListEntry<Object>> getAllTarifEntries() {
        Vector<OrgListEntry<Object>> entries = new Vector();
        this.db = this.getReadableDatabase();
        String sqlString = "SELECT * FROM tarife";
        Cursor cursor = this.db.rawQuery(sqlString, null);
        while(cursor.moveToNext()) {
            Catalog catalog = new Catalog(cursor);
            entries.add(new OrgListEntry(catalog));
        }

        cursor.close();
        return entries;
    }

    /**
     * Returns null when no tariff has this id.
     */
    public OrgListEntry<Object> getTarifEntry(int kvp) {
        OrgListEntry entry = null;
        this.db = this.getReadableDatabase();
        String sqlString = "SELECT * FROM tarife WHERE id_kvp = " + kvp;
        Cursor cursor = this.db.rawQuery(sqlString, null);
        if (cursor.moveToFirst()) {
            Catalog catalog = new Catalog(cursor);
            entry = new OrgListEntry(catalog);
        }

        cursor.close();
        return entry;
    }

    /**
     * Returns the tariff as a Catalog, or null when no row has this id.
     */
    public Catalog getTarif(int kvp) {
        Catalog catalog = null;
        this.db = this.getReadableDatabase();
        String sqlString = "SELECT * FROM tarife WHERE id_kvp = " + kvp;
        Cursor cursor = this.db.rawQuery(sqlString, null);
        if (cursor.moveToFirst()) {
            catalog = new Catalog(cursor);
        }

        cursor.close();
        return catalog;
    }

    /**
     * Merges a received tariff list into tarife. If the stored row has the same version, or the
     * incoming version is "0", only reg_url and lists change and the downloaded XML is kept. A
     * different version overwrites the metadata and empties xml_data, so the tariff counts as not
     * downloaded again. For example, a stored version "3" with incoming "4" clears the XML, while
     * incoming "0" keeps it.
     */
    public void saveTarifEntries(List<OrgListEntry> orgListEntries) {
        this.db = this.getWritableDatabase();
        String sqlString = "";

        for(int index = 0; index < orgListEntries.size(); ++index) {
            OrgListEntry orgEntry = (OrgListEntry)orgListEntries.get(index);
            String[] bindArgs;
            sqlString = "SELECT * FROM tarife WHERE id_kvp = " + orgEntry.getOrgId();
            Cursor cursor = this.db.rawQuery(sqlString, null);
            if (cursor.moveToFirst()) {
                String oldAndroidVersion = cursor.getString(cursor.getColumnIndex("ver"));
                if (orgEntry.getVersion().compareTo(oldAndroidVersion) == 0 || orgEntry.getVersion().compareTo("0") == 0) {
                    sqlString = "UPDATE tarife SET reg_url = ?, lists = ? WHERE id_kvp = " + orgEntry.getOrgId();
                    bindArgs = textArgs(orgEntry.getRegURL(), orgEntry.getListToShowIn());
                } else {
                    sqlString = "UPDATE tarife SET name = ?, ver = ?, reg_url = ?, is_external = ?, assortmentDescr = ?, xml_data = '', lists = ? WHERE id_kvp = " + orgEntry.getOrgId();
                    bindArgs = textArgs(orgEntry.getName(), orgEntry.getVersion(), orgEntry.getRegURL(), orgEntry.isExternalStr(), orgEntry.getAssortmentDescr(), orgEntry.getListToShowIn());
                }
            } else {
                // New tariffs start with empty xml_data and so are not counted by
                // countDownloadedTarifs until storeTarif fills them.
                sqlString = "INSERT INTO tarife(id_kvp, name, ver, reg_url, is_external, assortmentDescr, xml_data, lists) VALUES (" + orgEntry.getOrgId() + ", ?, ?, ?, ?, ?, '', ?)";
                bindArgs = textArgs(orgEntry.getName(), orgEntry.getVersion(), orgEntry.getRegURL(), orgEntry.isExternalStr(), orgEntry.getAssortmentDescr(), orgEntry.getListToShowIn());
            }

            if (StringUtils.isValid(sqlString)) {
                try {
                    this.db.execSQL(sqlString, bindArgs);
                } catch (SQLException e) {
                    LogHelper.error(tag, "SQLException in updateTMs");
                }
            }

            cursor.close();
        }

    }

    public Collection<KvpEntry> getFavoritesByName() {
        // Sorts by display name, A to Z.
        return this.getFavorites("disp_name ASC");
    }

    public Collection<KvpEntry> getFavoritesByType() {
        // Groups favourites by type first and orders by name within each type. Only the name key
        // carries an explicit ASC, and the type key uses the default ascending order.
        return this.getFavorites("typ ,disp_name ASC");
    }

    public Collection<KvpEntry> getFavoritesByDate() {
        // Puts the most recently created favourites first, using the date_creation column that
        // upgradeToV18 adds.
        return this.getFavorites("date_creation DESC");
    }

    public Collection<KvpEntry> getFavoritesUnsorted() {
        // Passes an empty order, so no ORDER BY is added and SQLite picks the row order.
        return this.getFavorites("");
    }

    /**
     * The orderby text is appended to the query exactly as given. An empty string or null leaves
     * the query without ORDER BY.
     */
    public Collection<KvpEntry> getFavorites(String orderby) {
        Collection<KvpEntry> entries = new Vector();
        this.db = this.getReadableDatabase();
        String sqlString = "SELECT * FROM favoriten" + (TextUtils.isEmpty(orderby) ? "" : " ORDER BY " + orderby);
        Cursor cursor = this.db.rawQuery(sqlString, null);

        while(cursor.moveToNext()) {
            KvpEntry favorite = new KvpEntry(cursor);
            entries.add(favorite);
        }

        cursor.close();
        return entries;
    }

    /**
     * Returns null when no favourite has this id.
     */
    public KvpEntry getFavoriteById(int favoriteId) {
        KvpEntry favorite = null;
        this.db = this.getReadableDatabase();
        String sqlString = "SELECT * FROM favoriten WHERE id = " + favoriteId;
        Cursor cursor = this.db.rawQuery(sqlString, null);
        if (cursor.moveToFirst()) {
            favorite = new KvpEntry(cursor);
        }

        cursor.close();
        return favorite;
    }

    /**
     * Saves a point only if no stored point has the same ort, point text, id_pv, type and usage;
     * an existing match is left untouched. The insert escapes each text value into the statement,
     * stores ipsConnectionId as the text form of String.valueOf, and records the current time in
     * dtime.
     */
    public void storePoint(Point point) {
        this.db = this.getWritableDatabase();
        String sqlString = "SELECT id FROM points WHERE ort = ? AND point = ? AND id_pv = ? AND ptyp = ? AND usage = ?";
        String[] parts = new String[]{point.getOrtText(), point.getPointText(), String.valueOf(point.getPV()), String.valueOf(point.getTyp()), String.valueOf(point.getUsage())};
        Cursor cursor = this.db.rawQuery(sqlString, parts);
        if (cursor.getCount() < 1) {
            sqlString = "INSERT INTO points(id_pv, ort, point, ptyp, nr, extid, usage, haltestelleText, haltestelleId, ortHaltestelleText, ortHaltestelleId, ortHstVon, ortHstNach, strasseHausnummerText, strasseHausnummerId, ortStrasseHausnummerText, ortStrasseHausnummerId, adresseText, adresseId, ortAdresseVon, ortAdresseNach, poiText, poiId, ortPoiText, ortPoiId, ortPoiVon, ortPoiNach, datumZeit, datumZeitSoll, platform, ipsConnectionId, dtime) VALUES (" + point.getPV() + ", " + SqlUtil.escapeSqlString(point.getOrtText()) + ", " + SqlUtil.escapeSqlString(point.getPointText()) + ", " + point.getTyp() + ", " + SqlUtil.escapeSqlString(point.getUniversalTyp()) + ", " + SqlUtil.escapeSqlString(point.getExtId()) + ", " + point.getUsage() + ", " + SqlUtil.escapeSqlString(point.getFirstHaltestelleText()) + ", " + SqlUtil.escapeSqlString(point.getFirstHaltestelleId()) + ", " + SqlUtil.escapeSqlString(point.getFirstOrtHaltestelleText()) + ", " + SqlUtil.escapeSqlString(point.getFirstOrtHaltestelleId()) + ", " + SqlUtil.escapeSqlString(point.getOrtHstVon()) + ", " + SqlUtil.escapeSqlString(point.getOrtHstNach()) + ", " + SqlUtil.escapeSqlString(point.getFirstStrasseHausnummerText()) + ", " + SqlUtil.escapeSqlString(point.getFirstStrasseHausnummerId()) + ", " + SqlUtil.escapeSqlString(point.getFirstOrtStrasseHausnummerText()) + ", " + SqlUtil.escapeSqlString(point.getFirstOrtStrasseHausnummerId()) + ", " + SqlUtil.escapeSqlString(point.getAdresseText()) + ", " + SqlUtil.escapeSqlString(point.getAdresseId()) + ", " + SqlUtil.escapeSqlString(point.getOrtAdresseVon()) + ", " + SqlUtil.escapeSqlString(point.getOrtAdresseNach()) + ", " + SqlUtil.escapeSqlString(point.getPoiText()) + ", " + SqlUtil.escapeSqlString(point.getPoiId()) + ", " + SqlUtil.escapeSqlString(point.getOrtPoiText()) + ", " + SqlUtil.escapeSqlString(point.getOrtPoiId()) + ", " + SqlUtil.escapeSqlString(point.getOrtPoiVon()) + ", " + SqlUtil.escapeSqlString(point.getOrtPoiNach()) + ", " + SqlUtil.escapeSqlString(point.getDatumZeit()) + ", " + SqlUtil.escapeSqlString(point.getDatumZeitSoll()) + ", " + SqlUtil.escapeSqlString(point.getPlatform()) + ", " + SqlUtil.escapeSqlString(String.valueOf(point.getIpsConnectionId())) + ", " + (new Date()).getTime() + ")";

            try {
                this.db.execSQL(sqlString);
            } catch (SQLException e) {
                LogHelper.error(tag, "SQLException in storePoint");
            }
        }

        cursor.close();
    }

    /**
     * Matches ort and point text as prefixes. typ 0 or 6 turns off the type filter, and a
     * pointText equal to the localized aktueller_Ort string turns off the point filter. For
     * example, pv 3, ort "Ber", point "Haupt", typ 2 and usage 1 give: id_pv = 3 AND ort LIKE
     * 'Ber%' AND point like 'Haupt%' AND ptyp=2 AND usage = 1.
     */
    public Vector<Point> getPoints(int pv, String ort, String pointText, int typ, int usage) {
        Vector<Point> points = new Vector();
        String sqlString = "";
        String typClause = typ != 6 && typ != 0 ? " AND ptyp=" + typ : "";
        String pointClause = " AND point like " + DatabaseUtils.sqlEscapeString(pointText + "%");
        String usageClause = " AND usage = " + usage;
        sqlString = "SELECT * FROM points WHERE id_pv = " + pv + " AND ort LIKE " + DatabaseUtils.sqlEscapeString(ort + "%") + (pointText.compareTo(appContext.getString(R.string.aktueller_Ort)) != 0 ? pointClause : "") + typClause + usageClause;
        this.db = this.getReadableDatabase();
        Cursor cursor = this.db.rawQuery(sqlString, null);
        if (cursor.moveToFirst()) {
            do {
                Point point = new Point(cursor);
                points.add(point);
            } while(cursor.moveToNext());
        }

        cursor.close();
        return points;
    }

    /**
     * StyleInfoTable builds the query and reads the rows itself. If either step throws, the style
     * table is dropped if present and recreated empty, and the method returns an empty
     * StyleInfoTable, so styling loads after a failure start from nothing.
     */
    public StyleInfoTable loadStyling(int tarifId) {
        StyleInfoTable styleInfo = new StyleInfoTable();
        this.db = this.getWritableDatabase();
        String sql = styleInfo.buildSelectSql(tarifId);
        Cursor cursor = null;

        try {
            cursor = this.db.rawQuery(sql, null);
            styleInfo.loadFromCursor(cursor);
        } catch (Exception e) {
            if(tableExists(this.db, "style")) {
                db.execSQL("DROP TABLE IF EXISTS style");
            }

            String sqlString = "CREATE TABLE IF NOT EXISTS style(id_kvp integer,name varchar(50),value varchar(50000))";
            db.execSQL(sqlString);
            styleInfo = new StyleInfoTable();
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }

        return styleInfo;
    }

    /**
     * Replaces a tariff's styling. If the style table exists, the tariff's old rows are deleted;
     * otherwise the table is created. If that step fails, the table is dropped and recreated,
     * which also removes other tariffs' styling. The new rows are then inserted one statement at a
     * time, without a transaction.
     */
    public void saveStyling(int tarifId, StyleInfoTable styleInfoTable) {
        LogHelper.verbose(tag, "saveStylingInfo (" + tarifId + ") - start");
        this.db = this.getWritableDatabase();

        try {
            if(tableExists(this.db, "style")) {
                String deleteSql = styleInfoTable.buildDeleteSql(tarifId);
                this.db.execSQL(deleteSql);
            } else {
                String sqlString = "CREATE TABLE IF NOT EXISTS style(id_kvp integer,name varchar(50),value varchar(50000))";
                this.db.execSQL(sqlString);
            }
        } catch (SQLException e) {
            this.db.execSQL("DROP TABLE IF EXISTS style");
            String sqlString = "CREATE TABLE IF NOT EXISTS style(id_kvp integer,name varchar(50),value varchar(50000))";
            this.db.execSQL(sqlString);
        }

        HashMap<String, Vector<String[]>> statements = styleInfoTable.buildInsertSql();
        // Only the first key of the map returned by buildInsertSql is used as the insert template,
        // and its value holds the rows.
        String template = (String)statements.keySet().iterator().next();
        Vector dataSet = (Vector)statements.get(template);

        for(int i = 0; i < dataSet.size(); ++i) {
            String[] data = (String[])dataSet.get(i);
            // Each row substitutes the tariff id and the row's name (data[0]) and value (data[1])
            // as raw text into the ##kvp##, ##name## and ##value## placeholders.
            String sql = template.replace("##kvp##", "" + tarifId).replace("##name##", data[0]).replace("##value##", data[1]);
            LogHelper.verbose(tag, "saveStylingInfo (" + tarifId + "): " + sql);
            this.db.execSQL(sql);
        }

        LogHelper.verbose(tag, "saveStylingInfo (" + tarifId + ") - finished");
    }

    /**
     * With nothing stored for the kvp, every received document saves itself. Otherwise each stored
     * document is compared with the received ones by raw name and extension. A stored document
     * with no match gets setDeleted(true), and a matched one whose stored date is older gets
     * setDeleted(false). After that, if more documents arrived than are stored, each received
     * document goes through storeDocument without altering existing rows, which adds only the new
     * names.
     */
    public void syncDocuments(int kvp, Collection<Document> docs) {
        Vector<Document> existingDocs = this.getDocuments(kvp);
        if(existingDocs.size() == 0) {
            Iterator iterator = docs.iterator();

            while(iterator.hasNext()) {
                Document doc = (Document)iterator.next();
                doc.saveToDatabase();
            }
        } else {
            for (Document existingDoc : existingDocs) {
                boolean found = false;

                for (Document doc : docs) {
                    // A received document counts as the same as a stored one only when both the
                    // raw name and the extension are equal.
                    if (existingDoc.getRawName().compareTo(doc.getRawName()) != 0 || existingDoc.getExtension().compareTo(doc.getExtension()) != 0) {
                        continue;
                    }

                    if (existingDoc.getDate().getTime() < doc.getDate().getTime()) {
                        existingDoc.setDeleted(false);
                    }

                    found = true;
                    break;
                }

                if (!found) {
                    existingDoc.setDeleted(true);
                }
            }

            if(existingDocs.size() < docs.size()) {
                for (Document doc : docs) {
                    this.storeDocument(doc, false);
                }
            }
        }
    }

    public void deleteFavorite(KvpEntry favorite) {
        this.deleteFavoriteById(favorite.getId());
    }

    /**
     * Returns true whenever the DELETE runs without an SQLException, even if no row had this id.
     */
    public boolean deleteFavoriteById(int favoriteId) {
        this.db = this.getWritableDatabase();
        String sqlString = "DELETE FROM favoriten WHERE id=" + favoriteId;
        boolean result = false;

        try {
            this.db.execSQL(sqlString);
            result = true;
        } catch (SQLException e) {
            LogHelper.error(tag, "SQLException in deleteFavorit");
        }

        return result;
    }

    /**
     * Removes every favourite of one tariff, the same rows that deleteTarif removes when
     * deleteFavorites is true.
     */
    public void deleteFavoritesOfTarif(int kvp) {
        this.db = this.getWritableDatabase();
        String sqlString = "DELETE FROM favoriten WHERE id_kvp = " + kvp;

        try {
            this.db.execSQL(sqlString);
        } catch (SQLException e) {
            LogHelper.error(tag, "SQLException in deleteFavorits");
        }

    }

    /**
     * Removes every row carrying this ticketId. The id is bound as text.
     */
    public void deleteTicket(String ticketId) {
        this.db = this.getWritableDatabase();
        String sqlString = "DELETE FROM berechtigung WHERE ticketId = ?";

        try {
            this.db.execSQL(sqlString, textArgs(ticketId));
        } catch (SQLException e) {
            LogHelper.error(tag, "SQLException in deleteBerechtigung");
        }

    }

    public void deleteAllTickets() {
        this.db = this.getWritableDatabase();
        String sqlString = "DELETE FROM berechtigung";

        try {
            this.db.execSQL(sqlString);
        } catch (SQLException e) {
            LogHelper.error(tag, "SQLException in deleteBerechtigung");
        }

    }

    /**
     * Returns false only on an SQLException; an id that matches no row still returns true.
     */
    public boolean deleteMessage(Message message) {
        this.db = this.getWritableDatabase();
        String sqlString = "DELETE FROM mitteilung WHERE id=" + message.getId();

        try {
            this.db.execSQL(sqlString);
            return true;
        } catch (SQLException e) {
            LogHelper.error(tag, "SQLException in deleteMitteilung");
            return false;
        }
    }

    /**
     * resetConfig calls this to remove every message.
     */
    public boolean deleteMitteilungenAll() {
        this.db = this.getWritableDatabase();
        String sqlString = "DELETE FROM mitteilung";

        try {
            this.db.execSQL(sqlString);
            return true;
        } catch (SQLException e) {
            LogHelper.error(tag, "SQLException in deleteMitteilung");
            return false;
        }
    }

    /**
     * Finds the stored row the same way findFavoriteId does, by id, or by content for unsaved
     * types 1, 2 and 4. A found row is updated in full by its stored id and the method returns
     * false. Otherwise the entry's own toInsertSql adds it and the method returns true. Any
     * SQLException returns false, so true means a new row was inserted.
     */
    public boolean storeFavorite(KvpEntry favorite) {
        this.db = this.getWritableDatabase();
        boolean wasInserted = true;
        boolean result = false;
        String sqlString = "SELECT id FROM favoriten WHERE id = " + favorite.getId();
        String[] parts = null;
        if (favorite.getId() == -1) {
            switch(favorite.getType()) {
                case 1:
                    parts = textArgs(favorite.getDispName(), favorite.getKvpId(), favorite.getType(), favorite.getXmlData());
                    sqlString = "SELECT id FROM favoriten WHERE disp_name = ? AND id_kvp = ? AND typ = ? AND xml_data = ?";
                    break;
                case 2:
                case 4:
                    parts = new String[]{favorite.getDispName(), String.valueOf(favorite.getKvpId()), String.valueOf(favorite.getType())};
                    sqlString = "SELECT id FROM favoriten WHERE disp_name = ? AND id_kvp = ? AND typ = ?";
                    break;
            }
        }

        Cursor cursor = this.db.rawQuery(sqlString, parts);
        if (cursor.moveToFirst()) {
            // The WHERE clause uses the id from the lookup, so a content-matched favourite still
            // updates the row already stored rather than creating a second one.
            sqlString = "UPDATE favoriten SET xml_data = " + DatabaseUtils.sqlEscapeString(favorite.getXmlData()) + ", beschreibung = " + DatabaseUtils.sqlEscapeString(favorite.getDescription()) + ", ver = " + DatabaseUtils.sqlEscapeString(favorite.getVersion()) + ", id_kvp = " + favorite.getKvpId() + ", typ = " + favorite.getType() + ", disp_name = " + DatabaseUtils.sqlEscapeString(favorite.getDispName()) + ", date_creation = " + favorite.getDateCreation() + " WHERE id = " + cursor.getInt(cursor.getColumnIndex("id"));
            wasInserted = false;
        } else {
            sqlString = favorite.toInsertSql("favoriten");
        }

        try {
            this.db.execSQL(sqlString);
            result = wasInserted;
        } catch (SQLException e) {
            LogHelper.error(tag, "SQLException in storeFavorit");
        }

        cursor.close();
        return result;
    }

    /**
     * Exchanges every content field of the two favourites but leaves their ids in place, then
     * stores both. storeFavorite updates each row by id, so the two stored rows swap contents,
     * which swaps their positions in any list ordered by id.
     */
    public final void swapFavoriteData(KvpEntry favoriteOne, KvpEntry favoriteTwo) {
        String target = favoriteOne.getDescription();
        favoriteOne.setDescription(favoriteTwo.getDescription());
        favoriteTwo.setDescription(target);
        target = favoriteOne.getDispName();
        favoriteOne.setDispName(favoriteTwo.getDispName());
        favoriteTwo.setDispName(target);
        int number = favoriteOne.getKvpId();
        favoriteOne.setKvpId(favoriteTwo.getKvpId());
        favoriteTwo.setKvpId(number);
        number = favoriteOne.getType();
        favoriteOne.setType(favoriteTwo.getType());
        favoriteTwo.setType(number);
        long timestamp = favoriteOne.getDateCreation();
        favoriteOne.setDateCreation(favoriteTwo.getDateCreation());
        favoriteTwo.setDateCreation(timestamp);
        target = favoriteOne.getVersion();
        favoriteOne.setVersion(favoriteTwo.getVersion());
        favoriteTwo.setVersion(target);
        target = favoriteOne.getXmlData();
        favoriteOne.setXmlData(favoriteTwo.getXmlData());
        favoriteTwo.setXmlData(target);
        this.storeFavorite(favoriteOne);
        this.storeFavorite(favoriteTwo);
    }

    /**
     * Searches for the favourite with the largest id below the given one, starting from the first
     * entry of the unsorted list. With ids 1, 3 and 5 and a favourite with id 5, match starts at 1
     * and moves to 3, while 5 is skipped because it is not below 5. Favourites 3 and 5 then swap
     * contents.
     */
    public void swapWithPreviousFavorite(KvpEntry favorite) {
        Collection<KvpEntry> favorites = this.getFavoritesUnsorted();
        KvpEntry match = null;
        Iterator iterator = favorites.iterator();

        while(iterator.hasNext()) {
            KvpEntry element = (KvpEntry)iterator.next();
            if (match == null) {
                match = element;
            }

            if (element.getId() > match.getId() && element.getId() < favorite.getId()) {
                match = element;
            }
        }

        this.swapFavoriteData(match, favorite);
    }

    /**
     * Takes the first entry in the unsorted list whose id is above the given favourite's id. With
     * ids 1, 3 and 5 in that order, favourite 3 swaps contents with 5.
     */
    public void swapWithNextFavorite(KvpEntry favorite) {
        Collection<KvpEntry> favorites = this.getFavoritesUnsorted();
        KvpEntry match = null;
        Iterator iterator = favorites.iterator();

        while(iterator.hasNext()) {
            KvpEntry element = (KvpEntry)iterator.next();
            if (element.getId() > favorite.getId()) {
                match = element;
                break;
            }
        }

        this.swapFavoriteData(match, favorite);
    }

    /**
     * Keeps one row per name by looking for an existing row before choosing INSERT or UPDATE. The
     * key and value are both bound as text.
     */
    public void setConfigValue(String key, String value) {
        this.db = this.getWritableDatabase();
        String sqlString = "SELECT * FROM config WHERE name = ?";
        Cursor cursor = this.db.rawQuery(sqlString, textArgs(key));
        String[] bindArgs;
        if (cursor.getCount() < 1) {
            sqlString = "INSERT INTO config(name, value) VALUES (?, ?)";
            bindArgs = textArgs(key, value);
        } else {
            sqlString = "UPDATE config SET value = ? WHERE name = ?";
            bindArgs = textArgs(value, key);
        }

        try {
            this.db.execSQL(sqlString, bindArgs);
        } catch (SQLException e) {
            LogHelper.error(tag, "SQLException in setConfigItem");
        }

        cursor.close();
    }

    /**
     * If several rows share a name, the last one read wins. The result is an empty string when the
     * key is absent.
     */
    public String getConfigValue(String key) {
        String sqlString = "";
        this.db = this.getReadableDatabase();
        sqlString = "SELECT * FROM config WHERE name = ?";
        Cursor cursor = this.db.rawQuery(sqlString, textArgs(key));
        String value;
        if (cursor.moveToFirst()) {
            do {
                value = cursor.getString(cursor.getColumnIndex("value"));
            } while(cursor.moveToNext());
        } else {
            value = "";
        }

        cursor.close();
        return value;
    }

    /**
     * Clears uid, key and pkvp, sets agbs to "0" and removes all messages. After this, hasUid
     * depends on how StringUtils.isValid treats the empty string now stored.
     */
    public void resetConfig() {
        getInstance(appContext).setConfigValue("uid", "");
        getInstance(appContext).setConfigValue("key", "");
        getInstance(appContext).setConfigValue("pkvp", "");
        getInstance(appContext).setConfigValue("agbs", "0");
        getInstance(appContext).deleteMitteilungenAll();
    }

    public boolean hasUid() {
        return StringUtils.isValid(this.getConfigValue("uid"));
    }

    /**
     * Orders by mdate so that the newest messages come first. unreadOnly keeps only rows with
     * gelesen 0.
     */
    public Collection<Message> getMessages(boolean unreadOnly) {
        Collection<Message> messages = new Vector();
        this.db = this.getReadableDatabase();
        String sqlString = unreadOnly ? "SELECT * FROM mitteilung" + " WHERE gelesen =0" : "SELECT * FROM mitteilung";
        sqlString = sqlString + " ORDER BY mdate DESC";
        Cursor cursor = this.db.rawQuery(sqlString, null);

        while(cursor.moveToNext()) {
            messages.add(new Message(cursor));
        }

        cursor.close();
        return messages;
    }

    public Collection<Message> getAllMessages() {
        return this.getMessages(false);
    }

    /**
     * Counts tariffs whose xml_data is not the empty string. Rows with NULL xml_data are left out
     * too, because comparing NULL yields no match. deleteTarifData and saveTarifEntries set the
     * column to '' and so remove a tariff from this count.
     */
    public int countDownloadedTarifs() {
        this.db = this.getReadableDatabase();
        String sqlString = "xml_data!=?";
        String[] args = new String[]{""};
        String[] columns = new String[]{"id_kvp"};
        Cursor cursor = this.db.query("tarife", columns, sqlString, args, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Inserts a ticket the first time its ticketId is seen and updates every stored field after
     * that. The update does not touch status, so only an insert writes it. The result is true
     * whenever the statement runs, whether it inserted or updated, and false on an SQLException.
     */
    public boolean storeTicket(Ticket2 ticket) {
        LogHelper.info(tag, "Store Berechtigung: " + ticket.toString());
        this.db = this.getWritableDatabase();
        boolean newTicketWasSaved = false;
        String sqlString = "SELECT ticketId FROM berechtigung WHERE ticketId = ?";
        Cursor cursor = this.db.rawQuery(sqlString, textArgs(ticket.getTicketId()));
        String[] bindArgs;
        if (cursor.moveToFirst()) {
            // The bind order must follow the order of the question marks, with ticketId last for
            // the WHERE clause. A new column needs a placeholder here and a matching argument at
            // the same position below.
            sqlString = " UPDATE berechtigung SET id_kvp = " + ticket.getKvpId() + ", id_pv = " + ticket.getPvId() + ", sicherheitsMerkmal = ?, preis = ?, beschreibung = ?, barcode = ?, gueltigBeginn = ?, gueltigEnde = ?, stornoEnde = ?, favorit = ?, tarifinfo = ?, logo = ?, credentials01 = ?, credentials02 = ?, credentials03 = ?, kontrolGrafik = ?, external = ?, user = ?, komfort = ?, quality = ?, area = ?, time = ?, ident = ?, fromValue = ?, fromHstId = ?, needFromTo = ?, fromHst = ?, kontrollmedium = ?, startZoneId = ?, zielZoneId = ?, secureImage = ?, raumnummer = ?, ticketType = ?, nutzerName = ?, nutzerBirthday = ?, nutzerMedia = ?, kaufZeitpunkt = ? WHERE ticketId = ?";
            bindArgs = textArgs(ticket.getSecurityFeature(), ticket.getPrice(), ticket.getDescription(), ticket.getBarcode(), ticket.getValidFrom(), ticket.getValidUntil(), ticket.getStornoEnd(), ticket.getFavorite(), ticket.getTariffInfo(), ticket.getLogo(), ticket.getCredentials1(), ticket.getCredentials2(), ticket.getCredentials3(), ticket.getControlGraphic(), ticket.getExternal(), ticket.getUserType(), ticket.getComfort(), ticket.getQuality(), ticket.getArea(), ticket.getTime(), ticket.getPlateNumber(), ticket.getFromValue(), ticket.getFromStopId(), ticket.getNeedFromTo(), ticket.getFromStop(), ticket.getControlMedium(), ticket.getStartZoneId(), ticket.getDestZoneId(), ticket.getSecureImage(), ticket.getRoomNumber(), ticket.getTicketType(), ticket.getUserName(), ticket.getUserBirthday(), ticket.getUserMedia(), ticket.getPurchaseTime(), ticket.getTicketId());
        } else {
            // Four values (description, favourite, fromValue and userName) are escaped into the
            // text instead of bound. That leaves 33 placeholders, which the 33 bind arguments
            // below fill in order, so an added column has to keep both lists aligned.
            sqlString = "INSERT INTO berechtigung(id_kvp, id_pv, ticketId, sicherheitsMerkmal, beschreibung, preis, barcode, gueltigBeginn, gueltigEnde, stornoEnde, favorit, tarifinfo, logo, credentials01, credentials02, credentials03, kontrolGrafik, external, status, user, komfort, quality, area, time, ident, fromValue, fromHstId, needFromTo, fromHst, kontrollmedium, startZoneId, zielZoneId, secureImage, raumnummer, ticketType, nutzerName, nutzerBirthday, nutzerMedia, kaufZeitpunkt) VALUES (" + ticket.getKvpId() + ", " + ticket.getPvId() + ", ?, ?, " + SqlUtil.escapeSqlString(ticket.getDescription()) + ", ?, ?, ?, ?, ?, " + SqlUtil.escapeSqlString(ticket.getFavorite()) + ", ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, " + SqlUtil.escapeSqlString(ticket.getFromValue()) + ", ?, ?, ?, ?, ?, ?, ?, ?, ?, " + SqlUtil.escapeSqlString(ticket.getUserName()) + ", ?, ?, ?)";
            bindArgs = textArgs(ticket.getTicketId(), ticket.getSecurityFeature(), ticket.getPrice(), ticket.getBarcode(), ticket.getValidFrom(), ticket.getValidUntil(), ticket.getStornoEnd(), ticket.getTariffInfo(), ticket.getLogo(), ticket.getCredentials1(), ticket.getCredentials2(), ticket.getCredentials3(), ticket.getControlGraphic(), ticket.getExternal(), ticket.getStatus(), ticket.getUserType(), ticket.getComfort(), ticket.getQuality(), ticket.getArea(), ticket.getTime(), ticket.getPlateNumber(), ticket.getFromStopId(), ticket.getNeedFromTo(), ticket.getFromStop(), ticket.getControlMedium(), ticket.getStartZoneId(), ticket.getDestZoneId(), ticket.getSecureImage(), ticket.getRoomNumber(), ticket.getTicketType(), ticket.getUserBirthday(), ticket.getUserMedia(), ticket.getPurchaseTime());
        }

        try {
            this.db.execSQL(sqlString, bindArgs);
            newTicketWasSaved = true;
        } catch (SQLException e) {
            newTicketWasSaved = false;
            LogHelper.error(tag, "SQLException in storeBerechtigung");
        }

        cursor.close();
        return newTicketWasSaved;
    }

    /**
     * Keeps the ticket row but empties its barcode. After this, getAllTickets lists the ticket in
     * its second group, and getBarcodeTicketIds and getBarcodeRowIds skip it.
     */
    public void clearTicketBarcode(String ticketId) {
        this.db = this.getWritableDatabase();
        String sqlString = "UPDATE berechtigung SET barcode = '' WHERE ticketId = ?";

        try {
            this.db.execSQL(sqlString, textArgs(ticketId));
        } catch (SQLException e) {
            LogHelper.error(tag, "SQLException in storePoint");
        }

    }

    /**
     * Does not delete any rows. It clears the barcode of barcoded tickets whose validity ended
     * before the time limit. For example, with system time 12:00 the limit is 08:00, so a ticket
     * ending at 07:59 loses its barcode and one ending at 08:30 keeps it. The ids are collected
     * first and updated only after the cursor is closed, so the table is not changed while it is
     * being read.
     */
    public void deleteExpiredTickets(Calendar systemTime) {
        LogHelper.debug(tag, "Systemzeit: " + DateUtil.formatDateTimeMinutes(systemTime));
        Vector<String> ticketIds = new Vector();
        // tickets count as expired four hours after the end of their validity
        long hoursAgo = 14400000L;
        long timeLimit = systemTime.getTimeInMillis() - hoursAgo;
        Calendar timeLimitCalendar = Calendar.getInstance();
        timeLimitCalendar.setTimeInMillis(timeLimit);
        LogHelper.debug(tag, "Stichzeitpunkt: " + DateUtil.formatDateTimeMinutes(timeLimitCalendar));
        this.db = this.getWritableDatabase();
        String sqlString = "SELECT * FROM berechtigung WHERE barcode != '' ORDER BY gueltigEnde DESC";
        Cursor cursor = this.db.rawQuery(sqlString, null);
        if (cursor.moveToFirst()) {
            do {
                String xmlValidUntil = cursor.getString(cursor.getColumnIndex("gueltigEnde"));
                Calendar validUntilCalendar = DateUtil.parseXmlDateTime(xmlValidUntil);
                LogHelper.debug(tag, "Ablaufdatum Ticket: " + DateUtil.formatDateTimeMinutes(validUntilCalendar));
                if (validUntilCalendar.getTimeInMillis() < timeLimit) {
                    LogHelper.debug(tag, "Ticket sollte gel\u00f6scht werden.");
                    ticketIds.add(cursor.getString(cursor.getColumnIndex("ticketId")));
                } else {
                    LogHelper.debug(tag, "Ticket darf NICHT gel\u00f6scht werden.");
                }
            } while(cursor.moveToNext());
        }

        cursor.close();
        Iterator iterator = ticketIds.iterator();

        while(iterator.hasNext()) {
            String ticketId = (String)iterator.next();
            this.clearTicketBarcode(ticketId);
        }

    }

    /**
     * Returns barcoded tickets first and tickets with an empty barcode after them, each group
     * ordered by newest purchase first. A row whose barcode is NULL matches neither query and is
     * not returned.
     */
    public Collection<Ticket2> getAllTickets() {
        Collection<Ticket2> ticketsList = new Vector();
        this.db = this.getReadableDatabase();
        String sqlString = "SELECT * FROM berechtigung WHERE barcode != '' ORDER BY kaufZeitpunkt DESC";
        Cursor cursor = this.db.rawQuery(sqlString, null);

        while(cursor.moveToNext()) {
            Ticket2 ticket = new Ticket2(cursor);
            ticketsList.add(ticket);
        }

        cursor.close();
        sqlString = "SELECT * FROM berechtigung WHERE barcode LIKE '' ORDER BY kaufZeitpunkt DESC";
        cursor = this.db.rawQuery(sqlString, null);

        while(cursor.moveToNext()) {
            Ticket2 ticket = new Ticket2(cursor);
            ticketsList.add(ticket);
        }

        cursor.close();
        return ticketsList;
    }

    /**
     * Returns null when no row has this ticketId. If several rows share the id, the first one read
     * is used.
     */
    public Ticket2 getTicketByTicketId(String ticketId) {
        Ticket2 ticket = null;
        this.db = this.getReadableDatabase();
        String sqlString = "SELECT * FROM berechtigung WHERE ticketId = ?";
        Cursor cursor = this.db.rawQuery(sqlString, textArgs(ticketId));
        if (cursor.moveToFirst()) {
            ticket = new Ticket2(cursor);
        }

        cursor.close();
        return ticket;
    }

    /**
     * Reads only tickets whose description contains #21 followed later by #22, ordered newest
     * purchase first. A row that isSameTicket with a ticket already collected is skipped, so the
     * newest copy of each ticket is the one kept.
     */
    public Collection<Ticket2> getDistinctTickets() {
        Collection<Ticket2> resultList = new Vector();
        this.db = this.getReadableDatabase();
        String sqlString = "SELECT * FROM berechtigung WHERE beschreibung LIKE '%#21%#22%' ORDER BY kaufZeitpunkt DESC";
        Cursor cursor = this.db.rawQuery(sqlString, null);

        while(cursor.moveToNext()) {
            Ticket2 ticket = new Ticket2(cursor);
            boolean addTicketToResultList = true;

            for (Ticket2 existingTicket : resultList) {
                if (existingTicket.isSameTicket(ticket)) {
                    addTicketToResultList = false;
                }
            }

            if (addTicketToResultList) {
                resultList.add(ticket);
            }
        }

        cursor.close();
        return resultList;
    }

    /**
     * Deletes the file, recreates it empty and closes it, then clears instance and appContext. The
     * next getInstance therefore builds a new helper that runs onCreate on the empty file. Until
     * that happens, methods that read appContext find null.
     */
    public void resetDatabase() {
        appContext.deleteDatabase("HandyTicket_Deutschland");
        SQLiteDatabase database = appContext.openOrCreateDatabase("HandyTicket_Deutschland", 0, null);
        database.close();
        instance = null;
        appContext = null;
    }

    /**
     * Returns true only when the stored tickets and newTickets have the same ids, and each id maps
     * to an equal status. Any unassigned stored ticket, any missing or different entry, or any
     * exception returns false. For example, stored {A:"1", B:"2"} matches new {A:"1", B:"2"}, but
     * not {A:"1"}, because the sizes differ.
     */
    public boolean ticketsMatch(Map<String, String> newTickets) {
        Map<String, String> existingTickets = new HashMap();
        this.db = this.getReadableDatabase();

        try {
            String sqlString = "SELECT * FROM berechtigung";
            Cursor cursor = this.db.rawQuery(sqlString, null);

            while(cursor.moveToNext()) {
                Ticket2 existingTicket = new Ticket2(cursor);
                if (existingTicket.isUnassigned()) {
                    return false;
                }

                existingTickets.put(existingTicket.getTicketId(), existingTicket.getStatus());
            }

            cursor.close();
            if (existingTickets.size() != newTickets.size()) {
                return false;
            }

            for (String key : existingTickets.keySet()) {
                if (!newTickets.containsKey(key)) {
                    return false;
                }

                if (!existingTickets.get(key).equals(newTickets.get(key))) {
                    return false;
                }
            }

            return true;
        } catch (Exception e) {
            LogHelper.error(tag, "Exception caught!");
            return false;
        }
    }

    /**
     * Returns the inquiries of one kvp and type, ordered with the most recently inserted first by
     * id.
     */
    public Collection<XmlRecord> getInquiries(int kvp, int tp) {
        Collection<XmlRecord> records = new Vector();
        this.db = this.getReadableDatabase();
        String sqlString = "SELECT * FROM auskunftanfrage WHERE id_kvp=" + kvp + " AND typ=" + tp + " ORDER BY id desc";
        Cursor cursor = this.db.rawQuery(sqlString, null);

        while(cursor.moveToNext()) {
            records.add(new XmlRecord(cursor));
        }

        cursor.close();
        return records;
    }

    /**
     * Deleting an identical record first means that storing it again moves it to the newest id
     * instead of duplicating it. The handle is closed afterwards, and the next getReadableDatabase
     * or getWritableDatabase call reopens it.
     */
    public void storeInquiry(XmlRecord xmlRecord) {
        this.deleteInquiry(xmlRecord);
        this.db = this.getWritableDatabase();
        String sqlString = "INSERT INTO auskunftanfrage(id_kvp, typ, xml_data) VALUES (" + xmlRecord.getKvpId() + "," + xmlRecord.getType() + "," + DatabaseUtils.sqlEscapeString(xmlRecord.getXmlData()) + ")";

        try {
            this.db.execSQL(sqlString);
        } catch (SQLException e) {
            LogHelper.error(tag, "SQLException in storeAuskunftAnfrage");
        }

        this.db.close();
    }

    /**
     * Removes rows that match the kvp, type and exact XML text. An SQLException is not caught here
     * and reaches the caller, including storeInquiry.
     */
    public void deleteInquiry(XmlRecord xmlRecord) {
        this.db = this.getWritableDatabase();
        String sqlString = "DELETE FROM auskunftanfrage WHERE id_kvp=" + xmlRecord.getKvpId() + " AND typ=" + xmlRecord.getType() + " AND xml_data=" + DatabaseUtils.sqlEscapeString(xmlRecord.getXmlData());
        this.db.execSQL(sqlString);
        this.db.close();
    }

    public void deleteDocument(Document document) {
        this.db = this.getWritableDatabase();
        // getOrgId supplies the docs row id that the DELETE matches on.
        String sqlString = "DELETE FROM docs WHERE id = " + document.getOrgId();

        try {
            this.db.execSQL(sqlString);
        } catch (SQLException e) {
            LogHelper.error(tag, "SQLException in deletePlan");
        }

    }

    /**
     * Looks for the document by kvp, raw name and extension. A new document is inserted with its
     * date in ISO form. An existing one has only its docdate updated, and only when
     * alterExistingEntry is true; otherwise sqlString becomes empty and the isValid check skips
     * execution.
     */
    public void storeDocument(Document document, boolean alterExistingEntry) {
        this.db = this.getWritableDatabase();
        Calendar expiryDt = Calendar.getInstance();
        expiryDt.setTime(document.getDate());
        String calString = DateUtil.formatIsoDateTime(expiryDt);
        this.db = this.getWritableDatabase();
        String sqlString = "SELECT * FROM docs WHERE kvp = " + document.getKvpId() + " AND docname = ? AND doctype = ?";
        Cursor cursor = this.db.rawQuery(sqlString, textArgs(document.getRawName(), document.getExtension()));
        // The empty array serves the insert branch, whose values are escaped into the SQL text
        // rather than bound.
        String[] bindArgs = new String[0];
        if (cursor.getCount() < 1) {
            sqlString = "INSERT INTO docs(kvp, docname, doctype, docdate) VALUES (" + document.getKvpId() + "," + DatabaseUtils.sqlEscapeString(document.getRawName()) + "," + DatabaseUtils.sqlEscapeString(document.getExtension()) + "," + DatabaseUtils.sqlEscapeString(calString) + ")";
        } else if (alterExistingEntry) {
            sqlString = "UPDATE docs SET docdate = ? WHERE kvp = " + document.getKvpId() + " AND docname = ? AND doctype = ?";
            bindArgs = textArgs(calString, document.getRawName(), document.getExtension());
        } else {
            sqlString = "";
        }

        cursor.close();

        try {
            if (StringUtils.isValid(sqlString)) {
                this.db.execSQL(sqlString, bindArgs);
            }
        } catch (SQLException e) {
            LogHelper.error(tag, "SQLException in insertPlan");
        }

    }

    /**
     * Orders documents by name and leaves out those whose raw name starts with "00". syncDocuments
     * therefore never compares or marks those documents.
     */
    public Vector<Document> getDocuments(int kvp) {
        Vector<Document> documents = new Vector();
        this.db = this.getReadableDatabase();
        String sqlString = "SELECT * FROM docs WHERE kvp=" + kvp + " ORDER BY docname asc";
        Cursor cursor = this.db.rawQuery(sqlString, null);

        while(cursor.moveToNext()) {
            Document document = new Document(cursor);
            if (!document.getRawName().startsWith("00")) {
                documents.add(document);
            }
        }

        cursor.close();
        return documents;
    }

    public Vector<String> getBarcodeTicketIds() {
        Vector<String> result = new Vector();
        this.db = this.getReadableDatabase();
        // barcode > '' selects every non-empty barcode, because any non-empty text sorts after the
        // empty string. NULL barcodes are excluded as well.
        String sqlString = "SELECT * FROM berechtigung WHERE barcode > '' ORDER BY gueltigBeginn ASC";
        Cursor cursor = this.db.rawQuery(sqlString, null);
        if (cursor.moveToFirst()) {
            do {
                result.add(cursor.getString(cursor.getColumnIndex("ticketId")));
            } while(cursor.moveToNext());
        }

        cursor.close();
        return result;
    }

    /**
     * Uses the same filter and order as getBarcodeTicketIds, so position i in both lists refers to
     * the same ticket row.
     */
    public Vector<Integer> getBarcodeRowIds() {
        Vector<Integer> result = new Vector();
        this.db = this.getReadableDatabase();
        String sqlString = "SELECT * FROM berechtigung WHERE barcode > '' ORDER BY gueltigBeginn ASC";
        Cursor cursor = this.db.rawQuery(sqlString, null);
        if (cursor.moveToFirst()) {
            do {
                result.add(cursor.getInt(cursor.getColumnIndex("id")));
            } while(cursor.moveToNext());
        }

        cursor.close();
        return result;
    }

    /**
     * Sizes the vector to the row count up front. A row whose Catalog cannot be built is logged
     * and skipped, so the result can be shorter than the row count. move(1) advances one row, just
     * as moveToNext does.
     */
    public Vector<OrgListEntry<?>> getTarifEntriesSortedByName() {
        this.db = this.getReadableDatabase();
        String sqlString = "SELECT * FROM tarife ORDER BY name";
        Cursor cursor = this.db.rawQuery(sqlString, null);
        Vector<OrgListEntry<?>> result = new Vector(cursor.getCount());
        if (cursor.moveToFirst()) {
            do {
                try {
                    Catalog tarif = new Catalog(cursor);
                    result.add(new OrgListEntry(tarif));
                } catch (Exception e) {
                    LogHelper.error(tag, e.getMessage());
                }
            } while(cursor.move(1));
        }

        cursor.close();
        return result;
    }

    /**
     * Removes only tarife rows. Unlike deleteTarif, it leaves the word-list tables, files,
     * documents and favourites of the removed tariffs in place.
     */
    public void deleteTarifsExcept(int kvpToLeave) {
        this.db = this.getWritableDatabase();
        String sqlString = "DELETE FROM tarife WHERE id_kvp!=" + kvpToLeave;

        try {
            this.db.execSQL(sqlString);
        } catch (SQLException e) {
            LogHelper.error(tag, "SQLException in deleteNotLoadedRegions");
        }

    }

    /**
     * Replaces all disruptions of one kvp: it deletes the old rows, then inserts each new message
     * with its date as epoch milliseconds. An empty or missing HTML body is stored as NULL. There
     * is no transaction, so a failure midway leaves the rows inserted up to that point.
     */
    public void replaceDisruptions(int kvp, Collection<AuskunftMessage> disruptions) {
        try {
            String sqlString = "DELETE FROM stoer WHERE kvp=" + kvp;
            this.db = this.getReadableDatabase();

            try {
                this.db.execSQL(sqlString);
            } catch (Exception e) {
                LogHelper.error(tag, "Problem beim l\u00f6schen der St\u00f6rungsmeldungen f\u00fcr KVP: " + kvp);
            }

            Iterator iterator = disruptions.iterator();

            while(iterator.hasNext()) {
                AuskunftMessage stoerung = (AuskunftMessage)iterator.next();
                ContentValues values = new ContentValues();
                values.put("kvp", stoerung.getKvp());
                values.put("dt", stoerung.getDate().getTimeInMillis());
                values.put("msg", stoerung.getMessage());
                values.put("url", stoerung.getUrl());
                if (TextUtils.isEmpty(stoerung.getHtml())) {
                    values.putNull("html_content");
                } else {
                    values.put("html_content", stoerung.getHtml());
                }

                // SQLiteDatabase.insert reports a failed row by returning -1 instead of throwing,
                // so a failed insert here is not logged and the loop continues.
                this.db.insert("stoer", null, values);
            }
        } catch (SQLException e) {
            LogHelper.error(tag, "SQLException in updateStoerungen");
        }

    }
}
