/*
 * Starts the application with its signals folder under a parent that does not exist, and with a
 * config file of its own. It checks that /connection still answers 200, with an empty body instead
 * of a connection, so the endpoint keeps working after the failed init.
 */
package cmc.ecg.driver;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

/**
 * A start whose init fails, as the signals output folder cannot be made.
 */
@SpringBootTest(properties = {"ecg.scheduler.enable=false", "ecg.signals.output-directory=target/missing/signals",
        "ecg.config.file=target/failed-init-config.json"})
@AutoConfigureMockMvc
class FailedInitTest {
    @Autowired
    private MockMvc mockMvc;

    @Test
    void reportsNoConnection() throws Exception {
        mockMvc.perform(get("/connection")).andExpect(status().isOk()).andExpect(content().string(""));
    }
}
