package cmc.ecg.driver.source.btl;

import cmc.ecg.driver.device.ComPortDataConverter;
import cmc.ecg.driver.utils.Utils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Frames of 18 bytes: 0xB7, then I, II, V1..V6 as signed 16-bit big-endian counts in µV, then the
 * XOR of those 16 bytes.
 */
public class BTLDataConverter extends ComPortDataConverter {
    private static final Logger log = LoggerFactory.getLogger(BTLDataConverter.class);
    private static final int FRAME_SIZE = 18;
    private static final byte HEADER = (byte) 0xB7;

    /**
     * Set by hasNext and read by next, so next must follow a hasNext that returned true.
     */
    private int frameStart;

    public BTLDataConverter(List<Byte> data) {
        super(data);
    }

    @Override
    public boolean hasNext() {
        // A header whose checksum does not match is passed over, and the search goes on from the
        // next byte.
        for (int index = 0; index <= buffer.size() - FRAME_SIZE; index++) {
            if (buffer.get(index) == HEADER) {
                byte checksum = 0;
                // XOR of bytes 1 to 16 of the frame, excluding the header and the checksum.
                for (int i = index + 1; i < index + FRAME_SIZE - 1; i++) {
                    checksum ^= buffer.get(i);
                }
                // Both values are bytes, so the comparison is exact, sign included.
                if (checksum == buffer.get(index + FRAME_SIZE - 1)) {
                    frameStart = index;
                    return true;
                }
                log.trace("Invalid checksum");
            }
        }
        return false;
    }

    @Override
    public Double[] next() {
        final double[] channels = new double[8];
        for (int i = 0; i < 8; i++) {
            final int high = buffer.get(frameStart + 2 * i + 1);
            final int low = buffer.get(frameStart + 2 * i + 2) & 0xff;
            // For example, high 0x01 and low 0xF4 give 500, which is 0.5 mV.
            channels[i] = (short) (high << 8 | low) / 1000.0;
        }
        // Also drops any bytes before the header, including skipped invalid frames.
        clear(frameStart + FRAME_SIZE);
        return Utils.twelveLeads(channels);
    }
}
