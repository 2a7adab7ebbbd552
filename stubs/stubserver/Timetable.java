// Test/development stand-in for the ticket server the app talks to: timetable processes.
package stubserver;

final class Timetable {
    static String handle(TicketServer s, TicketServer.Req r) { return null; }
    static double dist(double a, double b, double c, double d) { return Math.hypot(a - c, b - d); }
}
