package de.norlalin.htd.android.lib.util;

import android.database.DatabaseUtils;

/**
 * Benötigt, um z.B. Apostrophe in SQL-Statements korrekt verarbeiten zu können
 */
public class SqlUtil {

    /**
     * Maskiert die übergebene Zeichenkette für den Einsatz in einem Datenbank-Insert-Queue. Statt
     * Apostrophes werden 2 Apostrophes ausgegeben. String muss nicht mehr mit Apostroph ummantelt
     * werden beim Einsatz mit dieser Klasse!
     *
     * @return Maskierte Zeichenkette oder '' falls leer/null!
     * muss nicht mit Apostrophes ummantelt werden - macht die Methode selbst!
     */
    public static String escapeSqlString(String source) {

        // The result already carries its surrounding quotes, with apostrophes doubled, e.g. it's
        // becomes 'it''s'. Input that StringUtils.isBlank accepts gives ''.
        return DatabaseUtils.sqlEscapeString(StringUtils.isBlank(source) ? "" : source);
    }

    /**
     * Boolean nach Int 1 oder 0 umrechnen
     */
    public static int booleanToInt(boolean value) {
        return value ? 1 : 0;
    }

}
