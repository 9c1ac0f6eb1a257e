/*
 * Starts a Spring Boot application from the given primary class and arguments, returning the
 * running context.
 */
package com.lc.ibps.cloud.bootstrap;

import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

public class IbpsApplication {

    public static ConfigurableApplicationContext run(Class<?> primarySource, String... args) {
        return SpringApplication.run(primarySource, args);
    }
}
