/*
 * Holds the XML reply of the new-contract process as read by Simple XML. strict=false skips
 * unknown elements, and required=false leaves a missing status or message null.
 */
package de.norlalin.htd.android.lib.wswabo;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import de.norlalin.htd.android.lib.xml.XmlObject;

@Root(name = "newAboContractProcessResponse", strict = false)
public class AboNewContractResponse extends XmlObject {

    @Element(name = "status", required = false)
    public String status;
    @Element(name = "message", required = false)
    public String message;

    public String getMessage() {
        return message;
    }

    public String getStatus() {
        return status;
    }
}
