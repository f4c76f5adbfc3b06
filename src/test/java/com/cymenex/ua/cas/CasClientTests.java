/*
 * Exercises the library end to end: a JDK HttpServer plays the CAS server and reaches Spring
 * through a dynamic property, while a cookie-keeping HttpClient plays the browser. Tests that need
 * a user call login with a ticket name of their own, because the fake server forgets each ticket
 * once it validates it. JUnit builds a new instance per test, so each test starts with an empty
 * cookie jar and no session.
 */
package com.cymenex.ua.cas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cymenex.ua.cas.client.config.CasProperties;
import com.cymenex.ua.cas.client.controller.UaController;
import com.cymenex.ua.cas.example.ExampleApplication;
import com.sun.net.httpserver.HttpServer;

import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jasig.cas.client.util.AssertionHolder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.boot.web.servlet.ServletListenerRegistrationBean;
import org.springframework.context.ApplicationContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The example host application with the library on a random port, its filters as registered, and a
 * CAS server that validates the tickets in TICKETS, each once. Requests go to 127.0.0.1, so the
 * request's server name differs from the hosts of auth-url (app.test) and service (localhost).
 */
@SpringBootTest(classes = {ExampleApplication.class, CasClientTests.Probe.class}, webEnvironment = WebEnvironment.RANDOM_PORT,
        properties = "cas.client.auth-url=http://app.test/")
class CasClientTests {

    // Maps each ticket to a user name. The test thread fills it and the server's handler thread
    // empties it, hence a concurrent map.
    static final Map<String, String> TICKETS = new ConcurrentHashMap<>();

    static HttpServer cas;

    @LocalServerPort
    int port;

    @Autowired
    ApplicationContext context;

    // Keeps the session cookie between requests, so that after login the later calls run as the
    // signed-in user.
    final HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    /** A host handler that reads the user from AssertionHolder. */
    @RestController
    static class Probe {
        @GetMapping("/probe")
        String probe() {
            // Returns the principal name of the assertion that the library made available to this
            // request's thread.
            return AssertionHolder.getAssertion().getPrincipal().getName();
        }
    }

    @BeforeAll
    static void startCas() throws Exception {
        cas = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        cas.createContext("/cas/serviceValidate", exchange -> {
            // Takes the ticket parameter from the decoded query, so "service=...&ticket=ST-1"
            // gives "ST-1". Removing it makes a second validation of the same ticket fail.
            String user = TICKETS.remove(exchange.getRequestURI().getQuery().replaceAll(".*ticket=([^&]*).*", "$1"));
            byte[] body = ("<cas:serviceResponse xmlns:cas=\"http://www.yale.edu/tp/cas\">" + (user == null
                    ? "<cas:authenticationFailure code=\"INVALID_TICKET\">unknown</cas:authenticationFailure>"
                    : "<cas:authenticationSuccess><cas:user>" + user + "</cas:user></cas:authenticationSuccess>")
                    + "</cas:serviceResponse>").getBytes(StandardCharsets.UTF_8);
            // Sends status 200 for failures too, since the outcome is carried in the XML body.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        cas.start();
    }

    @DynamicPropertySource
    static void casServer(DynamicPropertyRegistry registry) {
        // Passes a method reference, which is read when the context resolves the property, after
        // startCas has started the server.
        registry.add("cas.server.url", CasClientTests::casUrl);
    }

    static String casUrl() {
        return "http://localhost:" + cas.getAddress().getPort() + "/cas";
    }

    // The client follows no redirects by default, so callers see the 302 and its Location header.
    // The method is static so the other test classes reuse it.
    static HttpResponse<String> get(HttpClient browser, int port, String path) throws Exception {
        return browser.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    HttpResponse<String> get(String path) throws Exception {
        return get(browser, port, path);
    }

    String location(String path) throws Exception {
        return get(path).headers().firstValue("Location").orElse(null);
    }

    /** Signs the browser in as alice with a ticket that the CAS server accepts. */
    void login(String ticket) throws Exception {
        // Registered before the request, so that the fake server's validation finds the ticket.
        TICKETS.put(ticket, "alice");
        // Expects a redirect to the service URL without the ticket. That URL is on port 8080 and
        // is not followed, but the cookie jar keeps the session from this response.
        assertEquals("http://localhost:8080/ua/sso/auth", location("/ua/sso/auth?ticket=" + ticket));
        assertEquals("alice", get("/").body());
    }

    @Test
    void startLoadsTheLibraryThroughItsAutoConfiguration() {
        context.getBean(UaController.class);
        context.getBean(CasProperties.class);
        assertEquals(1, context.getBeansOfType(ServletListenerRegistrationBean.class).size());
        // Counts one listener and five filters as auto-configured; adding or dropping a
        // registration changes these counts.
        assertEquals(5, context.getBeansOfType(FilterRegistrationBean.class).size());
    }

    @Test
    void requestWithoutLoginIsRedirectedToCasLoginWithServiceEncodedOnce() throws Exception {
        // The service URL is percent-encoded once, so ':' appears as %3A rather than %253A, and
        // the source name uses form encoding for its space.
        assertEquals(casUrl() + "/login?source=Example+App&service=http%3A%2F%2Flocalhost%3A8080%2Fua%2Fsso%2Fauth",
                location("/"));
    }

    @Test
    void validTicketLogsInAndUnknownTicketIsRefused() throws Exception {
        login("ST-1");
        HttpClient other = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        // A cookieless client replays ST-1, which the fake server already removed at login, so
        // validation fails and the request ends in 500.
        assertEquals(500, get(other, port, "/?ticket=ST-1").statusCode());
        assertEquals(302, get(other, port, "/").statusCode());
    }

    @Test
    void authRedirectsToAllowedTargetsElseToAuthUrl() throws Exception {
        login("ST-2");
        for (String allowed : new String[] {"/x", "http://127.0.0.1:1/x", "https://localhost/x", "http://app.test/x"}) {
            // endsWith accepts the target either as given or with something placed in front of it.
            assertTrue(location("/ua/sso/auth?redirectUrl=" + allowed).endsWith(allowed));
        }
        for (String refused : new String[] {"", "//localhost/x", "ftp://localhost/x", "http://evil.test/x"}) {
            // Empty, protocol-relative, non-http and foreign-host targets all fall back to the
            // auth-url set in the properties.
            assertEquals("http://app.test/", location("/ua/sso/auth?redirectUrl=" + refused));
        }
    }

    @Test
    void logoutEndsSessionAndRedirectsToCasServer() throws Exception {
        login("ST-3");
        assertEquals(casUrl(), location("/ua/sso/logout"));
        assertEquals(302, get("/").statusCode());
    }

    @Test
    void casLogoutRequestEndsTheSessionOfItsTicket() throws Exception {
        login("ST-4");
        // A SAML logout request whose SessionIndex is the ticket that the session was created
        // with.
        String logoutRequest = "<samlp:LogoutRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\">"
                + "<samlp:SessionIndex>ST-4</samlp:SessionIndex></samlp:LogoutRequest>";
        // Sent from a fresh client without cookies, as a CAS server would send it, and posted
        // form-encoded as the logoutRequest parameter.
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("logoutRequest=" + URLEncoder.encode(logoutRequest, StandardCharsets.UTF_8)))
                .build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(302, get("/").statusCode());
    }

    @Test
    void loggedInUserReachesHostHandlersThroughAssertionHolder() throws Exception {
        login("ST-5");
        assertEquals("alice", get("/probe").body());
    }
}
