/*
 * Boots the example host with the service property emptied and /public/ as the ignore pattern, and
 * checks that an ignored path skips the login redirect while another path is sent to the CAS
 * login.
 */
package com.cymenex.ua.cas;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cymenex.ua.cas.example.ExampleApplication;

import java.net.http.HttpClient;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.web.server.LocalServerPort;

@SpringBootTest(classes = ExampleApplication.class, webEnvironment = WebEnvironment.RANDOM_PORT,
        properties = {"cas.client.service=", "cas.client.ignore-pattern=/public/"})
class CasClientIgnoreTests {

    @LocalServerPort
    int port;

    @Test
    void ignoredPathPassesAndOtherPathsLogInForAuthUrl() throws Exception {
        // The status is 404, not a redirect: ExampleApplication maps only "/", so this request
        // reached Spring without logging in and found no handler.
        assertEquals(404, CasClientTests.get(HttpClient.newHttpClient(), port, "/public/x").statusCode());
        assertEquals("http://localhost:8081/cas/login?source=Example+App&service=http%3A%2F%2Flocalhost%3A8080%2F",
                CasClientTests.get(HttpClient.newHttpClient(), port, "/x").headers().firstValue("Location").orElse(null));
    }
}
