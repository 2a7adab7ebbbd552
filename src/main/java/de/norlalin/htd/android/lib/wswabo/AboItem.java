/*
 * Holds a name and a date as a KeyedValue whose title is the name, so lists of keyed values
 * display that name.
 */
package de.norlalin.htd.android.lib.wswabo;

import de.norlalin.htd.android.lib.util.KeyedValue;

import java.util.Date;

public class AboItem extends KeyedValue {

    public           String name;
    public           Date   date;

    public AboItem(final String name, final Date date) {
        this.name = name;
        this.date = date;
    }

    @Override
    public String getTitle() {
        return this.name;
    }

    public Date getDate() {
        return this.date;
    }
}
