/*
 * A serializable, named group of OrgListEntry items that carries an organisation ID and sorts
 * against entries or other groups. compareTo mixes two rules: an entry with the group's own org ID
 * always sorts the group after it, and other entries and groups compare by name, ignoring case.
 */
package de.norlalin.htd.android.lib.util;

import de.norlalin.htd.android.lib.client.dao.Region;

import java.io.Serializable;
import java.util.Vector;

/**
 * 
 * Repraesentiert einen Eintrag fuer die Organisationssuche
 *
 */
public class OrgListGroup<T> implements Comparable<T>, Serializable {
    public String name = "";
    public int orgID = -1;
    public Vector<OrgListEntry<?>> entries = new Vector<>();

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public int compareTo(T other) {
        String otherName = "";
        if (other instanceof OrgListEntry) {
            // An OrgListEntry can be held as a Region here, so getOrgId and getName come from
            // Region.
            Region otherEntry = (OrgListEntry<?>) other;
            if (otherEntry.getOrgId() == this.orgID) {
                // Returns 1 whatever the names are, so the group always ranks after an entry whose
                // org ID matches its own.
                return 1;
            }
            otherName = otherEntry.getName();
        } else if (other instanceof OrgListGroup) {
            otherName = ((OrgListGroup<?>) other).getName();
        }

        // Objects of any other type compare against "", so any group with a non-empty name comes
        // out positive.
        return this.name.compareToIgnoreCase(otherName);
    }

    public void addEntry(OrgListEntry<?> entry) {
        this.entries.add(entry);
    }

    public Vector<OrgListEntry<?>> getEntries() {
        // Returns the live Vector, not a copy, so changes made by callers change the group.
        return this.entries;
    }

    public void setOrgId(int orgId) {
        this.orgID = orgId;
    }
}
