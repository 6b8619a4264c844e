/*
 * Exposes the driver over REST. Read endpoints report source types, serial ports, saved signal
 * files, the current connection, its sampling rate and meta info. POST and PUT endpoints change
 * the reconnect state or replace the configured connection. Every endpoint delegates to
 * DriverService, ComPortsService or ConfigService, and none of them opens a connection itself;
 * that is left to DriverAutoConnectionScheduler.
 */
package cmc.ecg.driver;

import cmc.ecg.driver.device.ComPortsService;
import cmc.ecg.driver.dto.ConnectionDTO;
import cmc.ecg.driver.dto.MetaInfo;
import cmc.ecg.driver.dto.SignalDTO;
import cmc.ecg.driver.dto.SourceType;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class DriverController {
    private static final Logger log = LoggerFactory.getLogger(DriverController.class);

    public static final String CONNECTION = "/connection";
    public static final String FS = "/fs";
    public static final String SIGNALS = "/signals";
    public static final String SOURCES = "/sources";
    public static final String PORTS = "/ports";
    /**
     * This label is offered as the first port entry; a PUT carrying it as the port switches the
     * connection to automatic port selection.
     */
    public static final String AUTO_CONNECT = "Автоподключение";
    public static final String AVAILABLE_DEVICES = "/devices";
    public static final String CURRENT_DEVICE = "/current_device";
    public static final String INFO = "/info";
    /**
     * Turning the device off also closes the current connection, as DriverService.toggleState
     * does.
     */
    public static final String TOGGLE_NETWORK_DEVICE = "/devices/toggle/{state}";
    public static final String RECONNECT_NETWORK_DEVICE = "/reconnect_network_device";
    public static final String RECONNECT = "/reconnect";

    @Autowired
    private DriverService driverService;

    @Autowired
    private ComPortsService comPortsService;

    @Autowired
    private ConfigService configService;

    @GetMapping(SOURCES)
    public List<SourceType> getSourceTypes() {
        return Arrays.asList(SourceType.values());
    }

    @GetMapping(PORTS)
    public List<String> getPorts() {
        // The auto label goes first so clients can offer automatic selection ahead of the detected
        // ports.
        List<String> ports = new LinkedList<>();
        ports.add(AUTO_CONNECT);
        ports.addAll(comPortsService.getAllPorts());
        return ports;
    }

    @GetMapping(SIGNALS)
    public List<SignalDTO> getSignals() throws IOException {
        return driverService.getSignals();
    }
    @GetMapping(CONNECTION)
    public ConnectionDTO getConnection() {
        return driverService.getConnectionDTO();
    }

    @GetMapping(FS)
    public Integer getFs() {
        return driverService.getFs();
    }

    @GetMapping(INFO)
    public MetaInfo getInfo() {
        return driverService.getInfo();
    }

    @GetMapping(AVAILABLE_DEVICES)
    public List<ConnectionDTO> getAvailableDevices() {
        return driverService.getAvailableDevices();
    }

    /**
     * Serves the same data as GET on the connection path.
     */
    @GetMapping(CURRENT_DEVICE)
    public ConnectionDTO getConnectionDTO() {
        return driverService.getConnectionDTO();
    }

    @GetMapping(RECONNECT_NETWORK_DEVICE)
    public Boolean getReconnect() {
        return driverService.getReconnect();
    }

    @PostMapping(TOGGLE_NETWORK_DEVICE)
    public Boolean toggleState(@PathVariable Boolean state) {
        return driverService.toggleState(state);
    }

    @PostMapping(RECONNECT)
    public void reconnect() {
        driverService.reconnect();
    }

    @PutMapping(CONNECTION)
    public ConnectionDTO connect(@RequestBody ConnectionDTO newConnection) {
        // Bionet is reached over the network, so its serial port is cleared and marked user-set;
        // the scheduler then connects it directly instead of asking for serial ports.
        if (newConnection.getSourceType() == SourceType.bionet) {
            newConnection.setPortSetByUser(true);
            newConnection.setPort(null);
        } else if (AUTO_CONNECT.equals(newConnection.getPort())) {
            newConnection.setPort("auto");
            newConnection.setPortSetByUser(false);
        } else {
            newConnection.setPortSetByUser(true);
        }
        // The settings are saved and made current, then the old connection is closed. The
        // scheduler opens the new one on a later tick, once it finds the connection not alive and
        // reconnect enabled. The returned DTO carries the status read after the disconnect.
        configService.addConnection(newConnection);
        driverService.setConnectionDTO(newConnection);
        driverService.disconnect();
        return driverService.getConnectionDTO();
    }
}
