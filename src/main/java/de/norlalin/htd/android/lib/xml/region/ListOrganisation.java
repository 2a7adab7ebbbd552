/*
 * Holds the OrgListEntry items read from repeated inline organisation elements under a
 * listOrganisation root. Unknown children are ignored because strict is false.
 */
package de.norlalin.htd.android.lib.xml.region;

import de.norlalin.htd.android.lib.util.OrgListEntry;
import de.norlalin.htd.android.lib.xml.XmlObject;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "listOrganisation", strict = false)
public class ListOrganisation extends XmlObject {

    @ElementList(name = "organisation", entry = "organisation", inline = true, required = false)
    public List<OrgListEntry> organisationList;

    public ListOrganisation() {
    }

    /**
     * Creates and stores an empty list when the elements were absent or no list was set, so
     * callers never get null.
     */
    public List<OrgListEntry> getOrganisationList() {

        if (organisationList == null) {
            organisationList = new ArrayList<>();
        }
        return organisationList;
    }

    public static final class Builder {

        public List<OrgListEntry> organisationList;

        public Builder() {
        }
    }

    /**
     * Takes the builder's list reference as it is, which may be null until getOrganisationList
     * fills it.
     */
    public ListOrganisation(Builder builder) {

        organisationList = builder.organisationList;
    }
}
