package cmc.ecg.driver.device;

import cmc.ecg.driver.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the bytes read from a serial port and submits each decoded sample, unless sending is
 * off.
 */
public abstract class ComPortDataProcessor extends AbstractDataProcessor<byte[]> {
    protected final List<Byte> buffer = new ArrayList<>();
    protected ComPortDataConverter converter;
    /**
     * Must not be null, since it is unboxed for every decoded frame.
     */
    private final Boolean send;

    protected ComPortDataProcessor(Boolean send) {
        this.send = send;
    }

    protected abstract boolean selectConverter();

    @Override
    public void process(byte[] data) {
        // Appends to the end. Converters remove frames from the front, so a partial frame waits
        // for the next read.
        Utils.concat(buffer, data);
        while (selectConverter() && converter.hasNext()) {
            final Double[] signal = converter.next();
            // Frames are still decoded and removed while sending is off. An empty result marks a
            // frame with no signal.
            if (send && signal.length > 0) {
                submit(signal);
            }
        }
    }
}
