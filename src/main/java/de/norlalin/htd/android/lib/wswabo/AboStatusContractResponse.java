/*
 * Holds the XML reply of the contract-status process as read by Simple XML. Unknown elements are
 * skipped and missing ones stay null. AboMenuAdapter and AboTicketDateFragment read its
 * subscription status and ticket-present flag.
 */
package de.norlalin.htd.android.lib.wswabo;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import de.norlalin.htd.android.lib.xml.XmlObject;

@Root(name = "getAboContractStatusProcessResponse", strict = false)
public class AboStatusContractResponse extends XmlObject {

    @Element(name = "status", required = false)
    public String status;
    @Element(name = "message", required = false)
    public String message;
    @Element(name = "subscriptionStatus", required = false)
    public String subscriptionStatus;
    @Element(name = "ticketType", required = false)
    public String ticketType;
    @Element(name = "wswAboTicketId", required = false)
    public String wswAboTicketId;
    /**
     * Boxed, so a missing element stays null and is distinct from false.
     */
    @Element(name = "wswAboTicketPresent", required = false)
    public Boolean wswAboTicketPresent;

    public String getMessage() {
        return message;
    }

    public String getSubscriptionStatus() {
        return subscriptionStatus;
    }

    public String getTicketType() {
        return ticketType;
    }

    public String getWswAboTicketId() {
        return wswAboTicketId;
    }

    /**
     * Returns the boxed flag unchanged, which is null when the element was missing. AboMenuAdapter
     * uses it to enable the "show my tickets" row.
     */
    public Boolean isAboTicketPresent() {
        return wswAboTicketPresent;
    }
}
