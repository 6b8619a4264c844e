package cmc.ecg.driver.source.fastecg;

import cmc.ecg.driver.device.ComPortDataConverter;
import cmc.ecg.driver.utils.Utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Frames of 18 bytes: 0x55 0xAA, then I, II, V1..V6 as signed 16-bit little-endian counts in µV,
 * or in tenths of a µV for the amp variant.
 */
public class FastecgDataConverter extends ComPortDataConverter {
    private static final int FRAME_SIZE = 18;
    private static final List<Byte> HEADER = Arrays.asList((byte) 0x55, (byte) 0xAA);

    private final double scale;
    private int frameStart;

    public FastecgDataConverter(List<Byte> data, boolean amp) {
        super(data);
        // Divisor to mV: counts in µV need 1000, and tenths of a µV need 10000.
        this.scale = amp ? 10000.0 : 1000.0;
    }

    @Override
    public boolean hasNext() {
        // Finds the first header pair. Bytes before it are dropped together with the frame.
        frameStart = Collections.indexOfSubList(buffer, HEADER);
        // A header too close to the end waits for more bytes.
        return frameStart > -1 && buffer.size() >= frameStart + FRAME_SIZE;
    }

    @Override
    public Double[] next() {
        final double[] channels = new double[8];
        for (int i = 0; i < 8; i++) {
            final int low = buffer.get(frameStart + 2 * i + 2) & 0xff;
            final int high = buffer.get(frameStart + 2 * i + 3);
            // Low byte comes first. For example, 0xF4 0x01 give 500, which is 0.5 mV, or 0.05 mV
            // for amp.
            channels[i] = (short) (high << 8 | low) / scale;
        }
        clear(frameStart + FRAME_SIZE);
        return Utils.twelveLeads(channels);
    }
}
