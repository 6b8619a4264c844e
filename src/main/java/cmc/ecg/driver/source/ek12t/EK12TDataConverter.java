package cmc.ecg.driver.source.ek12t;

import cmc.ecg.driver.device.ComPortDataConverter;
import cmc.ecg.driver.utils.Utils;

import java.util.List;

/**
 * Frames of 18 bytes: two marker bytes with the high bit set, then I, II, V1..V6, each as two
 * 7-bit bytes (high, low) giving (high << 7 | low) - 8192 counts in µV.
 */
public class EK12TDataConverter extends ComPortDataConverter {
    /**
     * Package-visible so that the file replay can size its reads in whole frames.
     */
    static final int FRAME_SIZE = 18;
    private static final int OFFSET = 8192;

    private int frameStart;

    public EK12TDataConverter(List<Byte> data) {
        super(data);
    }

    @Override
    public boolean hasNext() {
        // Data bytes keep the high bit clear, so only the markers form a pair of negative bytes.
        frameStart = Utils.indexOfTwoNegativeBytes(buffer);
        // A marker pair found too close to the end waits for more bytes.
        return frameStart > -1 && buffer.size() >= frameStart + FRAME_SIZE;
    }

    @Override
    public Double[] next() {
        final double[] channels = new double[8];
        for (int i = 0; i < 8; i++) {
            final int high = buffer.get(frameStart + 2 * i + 2);
            final int low = buffer.get(frameStart + 2 * i + 3);
            // For example, high 64 and low 0 give 8192 - 8192 = 0. High 65 and low 104 give 8424 -
            // 8192 = 232, which is 0.232 mV.
            channels[i] = ((high << 7 | low) - OFFSET) / 1000.0;
        }
        // Bytes before the markers are dropped together with the frame.
        clear(frameStart + FRAME_SIZE);
        return Utils.twelveLeads(channels);
    }
}
