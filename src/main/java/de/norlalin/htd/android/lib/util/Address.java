/*
 * Mutable postal address made of six public string fields, all starting empty. It can be written
 * as an XML fragment, copied with clone or the copy constructor, and compared by value. equals and
 * hashCode read the same six fields and handle null, so an instance works as a map key as long as
 * it is not changed afterwards.
 */
package de.norlalin.htd.android.lib.util;

import java.io.Serializable;

public class Address implements Serializable, Cloneable {

    public String city = "";
    public String zipCode = "";
    public String street = "";
    public String houseNumber = "";
    public String country = "";
    public String extra = "";

    /**
     * Writes zip code, city, street, house number and country in that fixed order, each through
     * XmlSerializer.wrapElement, then wraps the result in an adresse element; extra is not
     * written.
     */
    public String toXml(boolean aWithUnwedExtra) {
        final StringBuilder sb = new StringBuilder();
        sb.append(XmlSerializer.wrapElement("plz", zipCode));
        sb.append(XmlSerializer.wrapElement("ort", city));
        sb.append(XmlSerializer.wrapElement("strasse", street));
        sb.append(XmlSerializer.wrapElement("hausNr", houseNumber));
        sb.append(XmlSerializer.wrapElement("land", country));

        return XmlSerializer.wrapElement("adresse", sb.toString());
    }

    @Override
    public Object clone() {

        try {
            // Object.clone makes a shallow copy, so both objects share the same strings; this is
            // harmless because strings are immutable.
            return super.clone();
        } catch (final CloneNotSupportedException e) {
            // never happens, the class is Cloneable
            throw Address.<RuntimeException>rethrowUnchecked(e);
        }
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // The classes must match exactly, so an instance of a subclass is never equal to an
        // Address.
        if ((o == null) || (Address.class != o.getClass())) {
            return false;
        }

        final Address address = (Address) o;

        if (city != null ? !city.equals(address.city) : (address.city != null)) {
            return false;
        }
        if (zipCode != null ? !zipCode.equals(address.zipCode) : (address.zipCode != null)) {
            return false;
        }
        if (street != null ? !street.equals(address.street) : (address.street != null)) {
            return false;
        }
        if (houseNumber != null ? !houseNumber.equals(address.houseNumber) : (address.houseNumber != null)) {
            return false;
        }
        if (country != null ? !country.equals(address.country) : (address.country != null)) {
            return false;
        }
        return !(extra != null ? !extra.equals(address.extra) : (address.extra != null));

    }

    @Override
    public int hashCode() {
        // Combines the six fields in the order equals checks them, with null counted as 0, so the
        // hash stays consistent with equals.
        int result = city != null ? city.hashCode() : 0;
        result = 31 * result + (zipCode != null ? zipCode.hashCode() : 0);
        result = 31 * result + (street != null ? street.hashCode() : 0);
        result = 31 * result + (houseNumber != null ? houseNumber.hashCode() : 0);
        result = 31 * result + (country != null ? country.hashCode() : 0);
        result = 31 * result + (extra != null ? extra.hashCode() : 0);
        return result;
    }

    public Address() {

    }

    public Address(Address address) {
        // Each field that StringUtils.isBlank reports as blank becomes an empty string, and the
        // other values are copied into new String instances. A null argument fails on the first
        // field read.
        this.city = StringUtils.isBlank(address.city) ? "" : String.copyValueOf(address.city.toCharArray());
        this.zipCode = StringUtils.isBlank(address.zipCode) ? "" : String.copyValueOf(address.zipCode.toCharArray());
        this.street = StringUtils.isBlank(address.street) ? "" : String.copyValueOf(address.street.toCharArray());
        this.houseNumber = StringUtils.isBlank(address.houseNumber) ? "" : String.copyValueOf(address.houseNumber.toCharArray());
        this.country = StringUtils.isBlank(address.country) ? "" : String.copyValueOf(address.country.toCharArray());
        this.extra = StringUtils.isBlank(address.extra) ? "" : String.copyValueOf(address.extra.toCharArray());
    }

    public boolean isEmpty() {
        // Country is not checked, so an address that holds only a country still counts as empty.
        return (StringUtils.isBlank(zipCode) && StringUtils.isBlank(city) &&
                StringUtils.isBlank(street) && StringUtils.isBlank(houseNumber) &&
                StringUtils.isBlank(extra));
    }

    /**
     * Throws the given throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(final Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the checked exception is thrown unchanged. The
        // RuntimeException return type only lets callers write throw before the call.
        throw (T) thrown;
    }
}
