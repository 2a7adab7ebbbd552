// Test/development stand-in for the ticket server the app talks to: purchase and account processes.
package stubserver;

final class Shop {
    static String handle(TicketServer s, TicketServer.Req r) { return null; }
    static String syncTickets(TicketServer s, TicketServer.Req r) { return ""; }
}
