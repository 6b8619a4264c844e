package cmc.ecg.driver.device;

import java9.util.concurrent.Flow;

/**
 * One device source: connect publishes its 12-lead samples to the subscriber until disconnect.
 */
public interface Connection {
    void connect(Flow.Subscriber<Double[]> subscriber);

    void disconnect();

    boolean isAlive();

    /**
     * May be false while isAlive is still true.
     */
    boolean isReceivingData();
}
