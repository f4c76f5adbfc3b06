/*
 * Stand-in for a CAS server (protocol 2.0), for trying the library here: not a CAS server. It has
 * no passwords (any non-empty user name signs in) and sends no single-logout requests. JDK only:
 *   java stubs/CasServer.java [port]     (default 8081, context /cas, on localhost)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CasServer {

    /** An issued service ticket: who signed in, and for which service. */
    record Ticket(String user, String service) {
    }

    private static final Map<String, Ticket> TICKETS = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/cas/login", CasServer::login);
        server.createContext("/cas/serviceValidate", CasServer::serviceValidate);
        // Any other path under /cas, logout included, answers with this message and ends nothing.
        // A CAS server's logout ends its single sign-on session.
        server.createContext("/cas", exchange -> send(exchange, 200, "text/plain", "Signed out of the stand-in CAS server."));
        server.start();
        System.out.println("Stand-in CAS server on http://localhost:" + port + "/cas");
    }

    /**
     * Keeps no single sign-on session, so every visit shows the form again, and it ignores renew
     * and gateway. A CAS server skips the form for a signed-in browser and honours both
     * parameters.
     */
    private static void login(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        String service = query.getOrDefault("service", "");
        String username = query.get("username");
        if (username == null || username.isBlank()) {
            String message = username == null ? "" : "<p>Enter a user name.</p>";
            send(exchange, 200, "text/html", "<html><body><h1>Sign in</h1>" + message
                    + "<form method=\"get\" action=\"/cas/login\">"
                    + "<input type=\"hidden\" name=\"service\" value=\"" + escape(service) + "\">"
                    + "<input type=\"hidden\" name=\"source\" value=\"" + escape(query.getOrDefault("source", "")) + "\">"
                    + "User name: <input name=\"username\" autofocus> <button>Sign in</button></form></body></html>");
            return;
        }
        String ticket = "ST-" + UUID.randomUUID();
        // Tickets stay until they are validated, with no expiry, unlike CAS service tickets, which
        // time out.
        TICKETS.put(ticket, new Ticket(username.trim(), service));
        String location = service + (service.contains("?") ? "&" : "?") + "ticket=" + URLEncoder.encode(ticket, StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Location", location);
        send(exchange, 302, "text/plain", "");
    }

    private static void serviceValidate(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        String ticketId = query.getOrDefault("ticket", "");
        // A ticket validates once, whatever the outcome.
        Ticket ticket = TICKETS.remove(ticketId);
        String service = query.getOrDefault("service", "").replaceFirst(";jsessionid=[^?#]*", "");
        String body;
        if (ticket == null) {
            body = failure("INVALID_TICKET", "Ticket " + ticketId + " not recognized");
        } else if (!ticket.service().equals(service)) {
            body = failure("INVALID_SERVICE", "Ticket " + ticketId + " was not issued for " + service);
        } else {
            body = "<cas:authenticationSuccess><cas:user>" + escape(ticket.user()) + "</cas:user></cas:authenticationSuccess>";
        }
        send(exchange, 200, "application/xml", "<cas:serviceResponse xmlns:cas=\"http://www.yale.edu/tp/cas\">" + body + "</cas:serviceResponse>");
    }

    private static String failure(String code, String message) {
        return "<cas:authenticationFailure code=\"" + code + "\">" + escape(message) + "</cas:authenticationFailure>";
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + ";charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
