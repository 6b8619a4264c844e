/*
 * Unit tests of one autoConnect pass against mocked DriverService and ComPortsService, each
 * starting from a miniecg connection on ttyUSB0 with reconnect on. A user-set port is retried as
 * it is, auto mode moves to the port ComPortsService offers next, and a live connection gets no
 * connect call.
 */
package cmc.ecg.driver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import cmc.ecg.driver.device.ComPortsService;
import cmc.ecg.driver.dto.ConnectionDTO;
import cmc.ecg.driver.dto.SourceType;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;

@ExtendWith(MockitoExtension.class)
class DriverAutoConnectionSchedulerTest {
    @Mock
    private DriverService driverService;

    @Mock
    private ComPortsService comPortsService;

    @InjectMocks
    private DriverAutoConnectionScheduler scheduler;

    private final ConnectionDTO connection = new ConnectionDTO();

    @BeforeEach
    void configure() {
        connection.setSourceType(SourceType.miniecg);
        connection.setPort("ttyUSB0");
        // isConnectionAlive stays unstubbed outside the last test, so the mock answers false and
        // autoConnect treats the connection as down.
        when(driverService.getReconnect()).thenReturn(true);
        when(driverService.getConnectionDTO()).thenReturn(connection);
    }

    @Test
    void retriesAUserPortAsIs() {
        connection.setPortSetByUser(true);
        scheduler.autoConnect();
        verify(driverService).connect(connection);
        assertEquals("ttyUSB0", connection.getPort());
    }

    @Test
    void triesTheNextPortInAutoMode() {
        connection.setPortSetByUser(false);
        // The first pass gets ttyACM1, the second gets null, as if no port were left.
        when(comPortsService.nextPort()).thenReturn("ttyACM1", (String) null);
        scheduler.autoConnect();
        verify(driverService).connect(connection);
        assertEquals("ttyACM1", connection.getPort());
        scheduler.autoConnect();
        // verify with no count means exactly once in total, so the second pass, given no port,
        // made no further connect call.
        verify(driverService).connect(any());
    }

    @Test
    void leavesAnAliveConnection() {
        when(driverService.isConnectionAlive()).thenReturn(true);
        scheduler.autoConnect();
        verify(driverService, never()).connect(any());
    }
}
