package com.cymenex.ua.cas.example;

import javax.servlet.http.HttpServletRequest;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Example host application: the library comes in through its auto-configuration alone.
 */
@SpringBootApplication
@RestController
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /**
     * The host's protected page, where auth-url points.
     */
    @GetMapping("/")
    public String home(HttpServletRequest request) {
        return request.getRemoteUser();
    }
}
