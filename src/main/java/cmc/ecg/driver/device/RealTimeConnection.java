package cmc.ecg.driver.device;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A live device: it counts as receiving data while the last data came within the last 2 s.
 */
public abstract class RealTimeConnection implements Connection {
    private static final Logger log = LoggerFactory.getLogger(RealTimeConnection.class);
    private static final long RECEIVING_TIMEOUT = 2000;

    /**
     * Starting at 0 means the connection counts as not receiving until the first data arrives.
     */
    private volatile long lastDataReceived = 0;

    protected void registerDataReceived() {
        // Logs only on the change from silent to receiving, not on every read.
        if (!isReceivingData()) {
            log.info("Receiving data from {}", getInfo());
        }
        lastDataReceived = System.currentTimeMillis();
    }

    @Override
    public boolean isReceivingData() {
        // For example, data at 10,000 ms still counts at 11,999 ms but not at 12,000 ms.
        return System.currentTimeMillis() - lastDataReceived < RECEIVING_TIMEOUT;
    }

    protected abstract String getInfo();
}
