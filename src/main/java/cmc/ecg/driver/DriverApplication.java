/*
 * Starts the Spring Boot application with scheduling enabled, so @Scheduled methods in the
 * driver's beans run on Spring's scheduler.
 */
package cmc.ecg.driver;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
public class DriverApplication {
    public static void main(String[] args) {
        SpringApplication.run(DriverApplication.class, args);
    }
}
