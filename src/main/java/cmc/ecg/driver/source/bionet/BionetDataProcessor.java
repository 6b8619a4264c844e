package cmc.ecg.driver.source.bionet;

import cmc.ecg.driver.device.AbstractDataProcessor;
import cmc.ecg.driver.utils.Utils;

/**
 * Decodes one UDP datagram of whole samples, each I, II, V1..V6 as signed 16-bit big-endian
 * counts in µV (16 bytes a sample).
 */
public class BionetDataProcessor extends AbstractDataProcessor<byte[]> {
    private static final int SAMPLE_SIZE = 16;

    @Override
    public void process(byte[] data) {
        // Trailing bytes short of a whole sample are dropped. For example, 40 bytes give 2
        // samples.
        for (int start = 0; start + SAMPLE_SIZE <= data.length; start += SAMPLE_SIZE) {
            final double[] channels = new double[8];
            for (int i = 0; i < 8; i++) {
                // The cast keeps the sign. For example, bytes 0xFF 0x38 give -200 µV, which
                // becomes -0.2.
                channels[i] = (short) (data[start + 2 * i] << 8 | data[start + 2 * i + 1] & 0xff) / 1000.0;
            }
            submit(Utils.twelveLeads(channels));
        }
    }
}
