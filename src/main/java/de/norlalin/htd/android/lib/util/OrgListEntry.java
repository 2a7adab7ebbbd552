/*
 * Organisation entry that extends Region with a registration URL, list membership, an external
 * flag, an assortment text, a version, offline data and a bus stop. Simple XML binds it from
 * organisation elements, reading only the annotated attributes and the matches list and tolerating
 * unknown content. It can also be built from a Catalog row or a Params holder. Sorting puts the
 * entry whose id equals the active KVP id first and orders the rest by name, ignoring case. Group
 * membership is derived from the "#"-separated list string the first time getGroup is called.
 */
package de.norlalin.htd.android.lib.util;

import android.location.Location;

import androidx.annotation.NonNull;

import de.norlalin.htd.android.lib.client.dao.Region;
import de.norlalin.htd.android.lib.dbobj.Catalog;
import de.norlalin.htd.android.lib.xml.region.RegionMatch;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "organisation", strict = false)
public class OrgListEntry<T> extends Region implements Comparable<T>, Serializable {

    /**
     * Separator inside m_showInList; for example, "A#B" names the lists A and B.
     */
    public static final String SHOW_IN_LIST_SEPARATOR = "#";

    public static final long serialVersionUID = 1L;

    @Attribute(name = "urlregister", required = false)
    public String m_regURL = "";

    @Attribute(name = "listsToShowIn", required = false)
    public String m_showInList = "";

    @Attribute(name = "is_external", required = false)
    public boolean m_isExternal = false;

    @Attribute(name = "assortmentDescr", required = false)
    public String m_assortmentDescr = "";

    /**
     * These unannotated fields are not read from XML; only the Catalog constructor or the setters
     * fill them.
     */
    public String m_ver = "0";
    public String m_Data = "";
    public String m_busStop = "";
    /**
     * Active KVP id read by compareTo; -1 by default. It must be set to the same value on every
     * entry before sorting, because each side of a comparison uses its own copy.
     */
    public int m_activeKVP = -1;

    @ElementList(name = "matches", entry = "match", required = false)
    public List<RegionMatch> matches;

    public OrgListEntry() {
    }

    @Override
    public int compareTo(@NonNull final T orgListObject) {

        // Checked before looking at the other object's type, so an active entry sorts first even
        // against a group or against another entry with the same id.
        if (orgId == m_activeKVP) {
            return -1;
        }

        // Stays empty for objects that are neither entries nor groups, so this entry sorts after
        // them unless its own name is empty.
        String orgToCompare = "";
        if (orgListObject instanceof OrgListEntry) {
            final OrgListEntry<?> orgListEntryItemToCompare = (OrgListEntry<?>) orgListObject;
            orgToCompare = orgListEntryItemToCompare.getName();
            // active KVP is always first in order
            // all other elements are sorted alphabetically
            if (orgListEntryItemToCompare.getOrgId() == m_activeKVP) {
                return 1;
            }
        } else if (orgListObject instanceof OrgListGroup) {
            final OrgListGroup orgListEntryItemToCompare = (OrgListGroup) orgListObject;
            orgToCompare = orgListEntryItemToCompare.getName();
        }
        // Case-insensitive order, so "bus" sorts after "Anton"; a group is compared only by its
        // name.
        return name.compareToIgnoreCase(orgToCompare);

    }

    /**
     * @return the assortment description.
     */
    public String getAssortmentDescr() {
        return m_assortmentDescr;
    }

    /**
     * @return the busStop.
     */
    public String getBusStop() {
        return m_busStop;
    }

    /**
     * <p>getData.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    public String getData() {
        return m_Data;
    }

    @Override
    public Collection<String> getGroup() {
        // getListToShowIn first turns a null list string into an empty one, so the blank check
        // below never sees null.
        final String strListsToShowIn = getListToShowIn();
        if ((group == null) && !StringUtils.isBlank(strListsToShowIn)) {
            // The split is cached in the inherited group field, so "A#B" gives a fixed-size list
            // [A, B]. Once group is set, later changes to the list string are not reflected here.
            group = Arrays.asList(strListsToShowIn.split(SHOW_IN_LIST_SEPARATOR));
        }
        return super.getGroup();
    }

    /**
     * <p>Getter for the field <code>m_showInList</code>.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    public String getListToShowIn() {
        // Writes the empty string back into the field, so later readers of m_showInList also never
        // see null.
        if (m_showInList == null) {
            m_showInList = "";
        }
        return m_showInList;
    }

    /**
     * <p>Returns the field <code>m_showInList</code> split into a vector.</p>
     *
     * @return a {@link java.util.Vector} object.
     */
    public Vector<String> getListToShowInVector() {
        return StringUtils.splitToVector(m_showInList, SHOW_IN_LIST_SEPARATOR);
    }

    /**
     * <p>getRegURL.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    public String getRegURL() {
        return m_regURL;
    }

    /**
     * <p>getVersion.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    public String getVersion() {
        return m_ver;
    }

    /**
     * <p>isDataOfflineAvailable.</p>
     *
     * @return a boolean.
     */
    public boolean isDataOfflineAvailable() {
        // True when the stored XML data passes StringUtils.isValid; entries built from Params keep
        // the empty default.
        return (StringUtils.isValid(getData()));
    }

    /**
     * <p>isExternal.</p>
     *
     * @return a boolean.
     */
    public boolean isExternal() {
        return m_isExternal;
    }

    /**
     * <p>isExternalStr.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    public String isExternalStr() {
        return Boolean.toString(m_isExternal);
    }

    /**
     * Sets the currently active kvp, which is sorted first in the kvp list.
     *
     * @param aKVP a int
     */
    public void setActiveKVP(final int aKVP) {
        m_activeKVP = aKVP;
    }

    /**
     * <p>Setter for the field <code>busStop</code>.</p>
     *
     * @param aBusStop a {@link java.lang.String} object.
     */
    public void setBusStop(final String aBusStop) {
        m_busStop = aBusStop;
    }

    /**
     * These deprecated setters write directly into inherited Region fields.
     */
    @Deprecated
    public void setGeofence(final Collection<Location> geofence) {
        this.geofence = geofence;
    }

    @Deprecated
    public void setGroup(final Collection<String> group) {
        this.group = group;
    }

    @Deprecated
    public void setIcon(final String icon) {
        this.icon = icon;
    }

    public void setIsActive(final boolean active) {
        this.active = active;
    }

    /**
     * <p>Setter for the field <code>listToShowIn</code>.</p>
     *
     * @param aListToShowIn a {@link java.lang.String} object.
     */
    public void setListToShowIn(final String aListToShowIn) {
        m_showInList = aListToShowIn;
    }

    @Deprecated
    public void setName(final String name) {
        this.name = name;
    }

    @Deprecated
    public void setOrgId(final int orgId) {
        this.orgId = orgId;
    }

    /**
     * <p>Constructor for OrgListEntry.</p>
     *
     * @param catalog a {@link de.norlalin.htd.android.lib.dbobj.Catalog} object.
     */
    public OrgListEntry(final Catalog catalog) {
        name = catalog.getName();
        m_regURL = catalog.getRegUrl();
        orgId = catalog.getKvpId();
        m_ver = catalog.getVersion();
        m_Data = catalog.getXmlData();
        m_showInList = catalog.getLists();
        this.m_assortmentDescr = catalog.getAssortmentDescr();
        // The flag is true only for the exact string "true"; null or any other value, such as
        // "TRUE", gives false.
        m_isExternal = (catalog.getExternalFlag() != null) && Boolean.TRUE.toString().equals(catalog.getExternalFlag());

    }

    /**
     * <p>Constructor for OrgListEntry.</p>
     *
     * @param params a {@link Params} object.
     */
    public OrgListEntry(final Params params) {
        // Version and offline data are not taken from Params, so they keep "0" and the empty
        // string.
        this.orgId = Params.getOrgId(params);
        this.name = Params.getName(params);
        this.m_regURL = Params.getRegUrl(params);
        this.m_showInList = Params.getShowInList(params);
        this.m_isExternal = Params.isExternal(params);
        this.m_assortmentDescr = Params.getAssortmentDescr2(params);
    }

    public Region getRegion() {
        // Returns this same object typed as Region, not a copy.
        return this;
    }

    /**
     * Plain mutable holder for the Params constructor; its static getters only read the matching
     * public fields of the given instance.
     */
    public final static class Params {

        public static int getOrgId(Params params) {
            return params.orgId;
        }

        public static String getName(Params params) {
            return params.name;
        }

        public static String getRegUrl(Params params) {
            return params.regUrl;
        }

        public static String getShowInList(Params params) {
            return params.showInList;
        }

        public static boolean isExternal(Params params) {
            return params.external;
        }

        public static String getAssortmentDescr2(Params params) {
            return params.assortmentDescr;
        }

        public int orgId;
        public String name;
        public String regUrl;
        public String showInList;
        public boolean external;
        public String assortmentDescr;

    }

}
