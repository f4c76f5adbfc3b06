/*
 * Boots the example host with the authentication filter switched off, and checks that the
 * auto-configuration then registers no servlet listener or filter, so an anonymous request reaches
 * the host's page directly.
 */
package com.cymenex.ua.cas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cymenex.ua.cas.example.ExampleApplication;

import java.net.http.HttpClient;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.boot.web.servlet.ServletListenerRegistrationBean;
import org.springframework.context.ApplicationContext;

@SpringBootTest(classes = ExampleApplication.class, webEnvironment = WebEnvironment.RANDOM_PORT,
        properties = "cas.client.authentication-filter-enabled=false")
class CasClientOffTests {

    @LocalServerPort
    int port;

    @Autowired
    ApplicationContext context;

    @Test
    void switchedOffRegistersNoListenerOrFiltersAndRequestsPass() throws Exception {
        // Empty here, whereas CasClientTests counts five filter registrations and one listener
        // under the default properties.
        assertTrue(context.getBeansOfType(FilterRegistrationBean.class).isEmpty());
        assertTrue(context.getBeansOfType(ServletListenerRegistrationBean.class).isEmpty());
        // The client follows no redirects, so a 200 rather than a 302 shows that no login redirect
        // happened.
        assertEquals(200, CasClientTests.get(HttpClient.newHttpClient(), port, "/").statusCode());
    }
}
