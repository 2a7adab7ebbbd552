/*
 * Maps one pointinfo element: a type attribute, four optional text elements and an optional loc
 * child read as ResolvePointLocation. ResolvePointResponse reads these through the getters and
 * uses the type to decide what field1, field2 and referenceId mean. The Builder has the same six
 * fields but no build method, so callers pass it to the constructor that takes a Builder.
 */
package de.norlalin.htd.android.lib.xml.resolvepoint;

import de.norlalin.htd.android.lib.xml.XmlObject;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "pointinfo", strict = false)
public class PointInfo extends XmlObject {

    /**
     * Integer rather than int so a missing attribute reads as null. A point without a type gets
     * type 0 in ResolvePointResponse.
     */
    @Attribute(required = false)
    public Integer type;

    @Element(required = false)
    public String field1;

    @Element(required = false)
    public String field2;

    @Element(required = false)
    public String referenceId;

    @Element(required = false)
    public String id;

    @Element(required = false, name = "loc")
    public ResolvePointLocation location;

    public PointInfo() {
    }

    public Integer getType() {

        return type;
    }

    public String getField1() {

        return field1;
    }

    public String getField2() {

        return field2;
    }

    public String getReferenceId() {

        return referenceId;
    }

    public String getId() {

        return id;
    }

    public ResolvePointLocation getLocation() {

        return location;
    }

    public static final class Builder {

        public Integer type;
        public String field1;
        public String field2;
        public String referenceId;
        public String id;
        public ResolvePointLocation location;

        public Builder() {
        }
    }

    /**
     * Copies all six builder fields by reference; any the builder left unset stay null here, type
     * included.
     */
    public PointInfo(Builder builder) {

        type = builder.type;
        field1 = builder.field1;
        field2 = builder.field2;
        referenceId = builder.referenceId;
        id = builder.id;
        location = builder.location;
    }
}
