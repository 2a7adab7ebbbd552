/*
 * Reduces a ticket type or title to one of four category tokens, or returns null when the input is
 * not valid or matches none.
 */
package de.norlalin.htd.android.lib.wswabo;

import de.norlalin.htd.android.lib.util.StringUtils;

public class TicketTypeMapper {

    public static String getTicketType(final String ticketType) {
        String returnValue = null;

        // Later checks overwrite earlier ones, so "Ticket2000 9 Monat" first becomes "Ticket2000"
        // and then "Ticket2000 9"; a string containing both base names ends as a 2000 token.
        if (StringUtils.isValid(ticketType)) {
            if (ticketType.contains("Ticket1000")) {
                returnValue = "Ticket1000";
            }

            if (ticketType.contains("Ticket1000 9")) {
                returnValue = "Ticket1000 9";
            }

            if (ticketType.contains("Ticket2000")) {
                returnValue = "Ticket2000";
            }

            if (ticketType.contains("Ticket2000 9")) {
                returnValue = "Ticket2000 9";
            }
        }
        return returnValue;
    }
}
