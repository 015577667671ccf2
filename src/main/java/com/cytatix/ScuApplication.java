/*
 * Entry point of the service: starts Spring Boot with the embedded broker and database and turns on
 * the JMS listeners that TaskManager declares.
 */
package com.cytatix;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.jms.annotation.EnableJms;

/**
 * Spring Boot application that configures PDUs and UPS units over the network.
 */
@SpringBootApplication
@EnableJms
public class ScuApplication {

    public static void main(final String[] args) {
        SpringApplication.run(ScuApplication.class, args);
    }
}
