// Test/development stand-in for the ticket server the app talks to: REST, OAuth and web pages.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;

final class Web {
    static void handle(TicketServer s, HttpExchange x, String path, byte[] body) throws java.io.IOException {
        TicketServer.send(x, 404, "text/plain", new byte[0]);
    }
    static HttpServer startTls(TicketServer s, int port) { return null; }
    static File storeFile(TicketServer s) { return null; }
}
