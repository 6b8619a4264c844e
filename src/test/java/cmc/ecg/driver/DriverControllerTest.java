/*
 * Full application tests through MockMvc with the scheduler off, so only requests change the
 * driver state. The config file under target is deleted before the context starts, so the saved
 * connections begin empty. The tests cover the source, port and signal lists, and how PUT
 * /connection records whether the user chose the port and saves to the config file. They also
 * check that /devices lists a bionet host only while it accepts connections, and that the device
 * toggle works.
 */
package cmc.ecg.driver;

import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasSize;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import cmc.ecg.driver.dto.ConnectionDTO;
import cmc.ecg.driver.dto.SourceType;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.stream.Collectors;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

@SpringBootTest(properties = "ecg.scheduler.enable=false")
@AutoConfigureMockMvc
class DriverControllerTest {
    private static final Path CONFIG_FILE = Paths.get("target", "controller-config.json");

    /**
     * This runs before the context is built, which is what makes the deletion land before the
     * application reads the file; ecg.config.file points the application there.
     */
    @DynamicPropertySource
    static void emptyConfigFile(DynamicPropertyRegistry registry) throws IOException {
        Files.deleteIfExists(CONFIG_FILE);
        registry.add("ecg.config.file", CONFIG_FILE::toString);
    }

    @Autowired
    private MockMvc mockMvc;

    @Autowired
    private ConfigService configService;

    /**
     * Every PUT in these tests must answer 200; the returned actions let a caller check the saved
     * connection in the body.
     */
    private ResultActions putConnection(String json) throws Exception {
        return mockMvc.perform(put("/connection").contentType(MediaType.APPLICATION_JSON).content(json))
                .andExpect(status().isOk());
    }

    @Test
    void listsSourcesPortsAndSignals() throws Exception {
        // There are thirteen source types, with ek12t first and recorded_signal last; the port
        // list opens with the automatic choice, and the signal folders include the ek12t sample.
        mockMvc.perform(get("/sources")).andExpect(jsonPath("$", hasSize(13)))
                .andExpect(jsonPath("$[0]").value("ek12t")).andExpect(jsonPath("$[12]").value("recorded_signal"));
        mockMvc.perform(get("/ports")).andExpect(jsonPath("$[0]").value(DriverController.AUTO_CONNECT));
        mockMvc.perform(get("/signals")).andExpect(jsonPath("$[0].files", hasItem("ek12t-sample.bin")));
    }

    @Test
    void savesTheConnectionWithItsPortMode() throws Exception {
        // The connection is saved first on ttyUSB9 and then replaced by ttyUSB0, which the check
        // on saved miniecg connections further down relies on.
        putConnection("{\"sourceType\":\"miniecg\",\"port\":\"ttyUSB9\"}");
        putConnection("{\"sourceType\":\"miniecg\",\"port\":\"ttyUSB0\"}")
                .andExpect(jsonPath("$.portSetByUser").value(true)).andExpect(jsonPath("$.port").value("ttyUSB0"));
        // Sending AUTO_CONNECT as the port turns portSetByUser off, and the body then shows the
        // port as auto.
        putConnection("{\"sourceType\":\"ucard\",\"port\":\"" + DriverController.AUTO_CONNECT + "\"}")
                .andExpect(jsonPath("$.portSetByUser").value(false)).andExpect(jsonPath("$.port").value("auto"));
        // A bionet connection with a host comes back with no port field, even though a port was
        // sent and portSetByUser is true.
        putConnection("{\"sourceType\":\"bionet\",\"port\":\"ttyUSB0\",\"host\":\"127.0.0.1\"}")
                .andExpect(jsonPath("$.portSetByUser").value(true)).andExpect(jsonPath("$.port").doesNotExist());
        // The last PUT is the connection reported, and its status is false.
        mockMvc.perform(get("/connection")).andExpect(jsonPath("$.sourceType").value("bionet"))
                .andExpect(jsonPath("$.status").value(false));
        // Saved in the config file, which a restart reads
        assertEquals("bionet", new ObjectMapper().readTree(CONFIG_FILE.toFile()).at("/lastActive/sourceType").asText());
        // A saved connection of the same source type is replaced
        assertEquals(Collections.singletonList("ttyUSB0"), configService.getSavedConnections().stream()
                .filter(saved -> saved.getSourceType() == SourceType.miniecg).map(ConnectionDTO::getPort)
                .collect(Collectors.toList()));
        // The sample rate for bionet is 500, given as plain text by /fs and as a number by /info.
        mockMvc.perform(get("/fs")).andExpect(content().string("500"));
        mockMvc.perform(get("/info")).andExpect(jsonPath("$.source").value("bionet"))
                .andExpect(jsonPath("$.fs").value(500)).andExpect(jsonPath("$.status").value(false));
    }

    @Test
    void listsABionetDeviceOnlyWhileItsHostAnswers() throws Exception {
        // Port 0 binds a free local port, so the device check finds a host that accepts TCP
        // connections for exactly as long as this socket stays open.
        try (ServerSocket device = new ServerSocket(0)) {
            putConnection("{\"sourceType\":\"bionet\",\"host\":\"127.0.0.1\",\"tcpPort\":" + device.getLocalPort() + "}");
            mockMvc.perform(get("/devices")).andExpect(jsonPath("$[?(@.sourceType == 'bionet')]", hasSize(1)));
            device.close();
            mockMvc.perform(get("/devices")).andExpect(jsonPath("$[?(@.sourceType == 'bionet')]", hasSize(0)));
        }
    }

    @Test
    void togglesAndReconnects() throws Exception {
        // Each toggle answers with the state it set, and /reconnect_network_device reads the same
        // flag back.
        mockMvc.perform(post("/devices/toggle/false")).andExpect(content().string("false"));
        mockMvc.perform(get("/reconnect_network_device")).andExpect(content().string("false"));
        mockMvc.perform(post("/devices/toggle/true")).andExpect(content().string("true"));
        mockMvc.perform(get("/reconnect_network_device")).andExpect(content().string("true"));
        putConnection("{\"sourceType\":\"btl\",\"port\":\"ttyUSB0\"}");
        mockMvc.perform(post("/reconnect")).andExpect(status().isOk());
    }
}
