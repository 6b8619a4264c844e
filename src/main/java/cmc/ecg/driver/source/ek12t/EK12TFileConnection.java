/*
 * Reads the recording in fixed chunks on the FileConnection thread, decodes each chunk through an
 * EK12TDataProcessor, and sleeps so chunks go out about every 10 ms. The loop ends at end of
 * stream, on disconnect, or on any error, which is only logged. The stream is closed in each case.
 */
package cmc.ecg.driver.source.ek12t;

import cmc.ecg.driver.device.FileConnection;
import cmc.ecg.driver.dto.SourceType;

import java.io.InputStream;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Replays a recorded EK12T byte stream once, paced to the device's rate.
 */
public class EK12TFileConnection extends FileConnection<byte[]> {
    private static final Logger log = LoggerFactory.getLogger(EK12TFileConnection.class);

    private final InputStream inputStream;

    public EK12TFileConnection(InputStream inputStream, Boolean sendSignal) {
        super(new EK12TDataProcessor(sendSignal));
        this.inputStream = inputStream;
    }

    @Override
    public void processOnce() {
        // Each read holds the frames of 10 ms at the device's rate.
        final byte[] chunk = new byte[EK12TDataConverter.FRAME_SIZE * SourceType.ek12t.getFs() / 100];
        // With FRAME_SIZE 18 and 500 Hz, each chunk is 90 bytes, or five frames.
        try (InputStream stream = inputStream) {
            long lastTime = System.currentTimeMillis();
            int read;
            while (connected && (read = stream.read(chunk)) > 0) {
                processor.process(Arrays.copyOf(chunk, read));
                final long currentTime = System.currentTimeMillis();
                // For example, if decoding took 3 ms, the thread sleeps the remaining 7 ms.
                final long sleepInterval = 10 - currentTime + lastTime;
                if (sleepInterval > 0) {
                    Thread.sleep(sleepInterval);
                }
                // currentTime plus sleepInterval always equals lastTime plus 10, so the schedule
                // keeps a fixed 10 ms step. After a slow round, later rounds skip sleeping until
                // they catch up.
                lastTime = currentTime + sleepInterval;
            }
        } catch (Exception e) {
            log.error("Error while processing EK12T file", e);
        }
    }
}
