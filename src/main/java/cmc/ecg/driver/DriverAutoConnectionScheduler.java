/*
 * Keeps a data source connected on a timer. Each tick, after the configured initial delay, returns
 * early unless reconnecting is enabled, a connection with a source type is configured, and the
 * current connection is not alive. It then reconnects either to the user-chosen port or to the
 * next serial port offered by ComPortsService, writing that port into the shared connection
 * settings before connecting.
 */
package cmc.ecg.driver;

import cmc.ecg.driver.device.ComPortsService;
import cmc.ecg.driver.dto.ConnectionDTO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
@ConditionalOnProperty("ecg.scheduler.enable")
public class DriverAutoConnectionScheduler {
    private static final Logger log = LoggerFactory.getLogger(DriverAutoConnectionScheduler.class);

    @Autowired
    private DriverService driverService;

    @Autowired
    private ComPortsService comPortsService;

    @Scheduled(fixedDelayString = "${ecg.scheduler.fixed-delay}", initialDelayString = "${ecg.scheduler.initial-delay}")
    public void autoConnect() {
        if (!driverService.getReconnect()) {
            log.trace("Reconnect is not active");
            return;
        }
        ConnectionDTO connectionDTO = driverService.getConnectionDTO();
        if (connectionDTO == null || connectionDTO.getSourceType() == null) {
            return;
        }
        if (driverService.isConnectionAlive()) {
            log.trace("Connection is alive: {}", connectionDTO);
            return;
        }
        if (connectionDTO.getPortSetByUser()) {
            log.trace("Reconnect is active. Establishing connection to {}", connectionDTO);
            driverService.connect(connectionDTO);
        } else {
            // In auto mode each tick tries one port; a failed attempt leaves the connection not
            // alive, so the next tick tries again with whatever nextPort returns.
            String port = comPortsService.nextPort();
            if (port == null) {
                log.trace("No serial ports found");
                return;
            }
            log.trace("Establishing connection in auto port mode. Current port: {}", port);
            connectionDTO.setPort(port);
            driverService.connect(connectionDTO);
        }
    }

}
