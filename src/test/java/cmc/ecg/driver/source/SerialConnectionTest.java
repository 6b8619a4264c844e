/*
 * Needs socat on the path, and the test plays the device on a pseudo-terminal pair. On connect the
 * driver must write 0x66 then 0xCC, and an A4 packet written back must produce two samples. On
 * disconnect the driver's next byte must be 0x66.
 */
package cmc.ecg.driver.source;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cmc.ecg.driver.source.pe1201a.PE1201AConnection;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The serial path through a socat pseudo-terminal pair: the driver opens one end, the test plays
 * the device on the other.
 */
class SerialConnectionTest {
    @Test
    @Timeout(20)
    void pe1201aStartsSamplingAndDecodesWhatTheDeviceWrites(@TempDir Path dir) throws Exception {
        final Path driverEnd = dir.resolve("driver");
        final Path deviceEnd = dir.resolve("device");
        final Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + driverEnd,
                "pty,raw,echo=0,link=" + deviceEnd).start();
        try {
            // socat creates the links asynchronously, and the @Timeout bounds this wait if they
            // never appear.
            while (!Files.exists(driverEnd) || !Files.exists(deviceEnd)) {
                Thread.sleep(50);
            }
            final PE1201AConnection connection = new PE1201AConnection(driverEnd.toString(), true);
            final FileConnectionsTest.Collector collector = new FileConnectionsTest.Collector();
            connection.connect(collector);
            // These are separate streams on the device end, one to read what the driver sends and
            // one to write to it.
            try (FileInputStream in = new FileInputStream(deviceEnd.toFile());
                    FileOutputStream out = new FileOutputStream(deviceEnd.toFile())) {
                assertEquals(0x66, in.read());
                assertEquals(0xCC, in.read());
                out.write(DataProcessorsTest.pe1201aA4());
                // The A4 packet holds two samples.
                assertNotNull(collector.samples.poll(5, TimeUnit.SECONDS));
                assertNotNull(collector.samples.poll(5, TimeUnit.SECONDS));
                assertTrue(connection.isAlive());
                connection.disconnect();
                assertEquals(0x66, in.read());
            }
        } finally {
            // This runs even when an assertion fails, so the pseudo-terminals do not outlive the
            // test.
            socat.destroy();
        }
    }
}
