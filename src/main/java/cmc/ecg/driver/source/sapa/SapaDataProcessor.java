/*
 * Turns each 64-byte report into two 12-lead samples. The report holds two frames at offsets 0 and
 * 27, each a 3-byte header then eight 24-bit big-endian signed channels. If either header fails
 * its check, the whole report is dropped without a log line. Otherwise each frame is scaled,
 * expanded to 12 leads and submitted in order.
 */
package cmc.ecg.driver.source.sapa;

import cmc.ecg.driver.device.AbstractDataProcessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SapaDataProcessor extends AbstractDataProcessor<byte[]> {

    private static final Logger log = LoggerFactory.getLogger(SapaDataProcessor.class);
    private static final double SCALE = 12582.9105;

    @Override
    public void process(byte[] data) {
        // A header is valid when the high nibble of its first byte is 0xC and the low nibble of
        // its third byte is 0.
        boolean firstHeaderStart = (data[0] & 0xf0) == 0xc0;
        boolean firstHeaderEnd = (data[2] & 0xf) == 0;
        boolean secondHeaderStart = (data[27] & 0xf0) == 0xc0;
        boolean secondHeaderEnd = (data[29] & 0xf) == 0;
        if (firstHeaderStart && firstHeaderEnd && secondHeaderStart && secondHeaderEnd) {
            // The channel order after the header is V6, I, II, V2, V3, V4, V5, with V1 last.
            int v6 = getRawValue(data, 3);

            int i = getRawValue(data, 6);
            int ii = getRawValue(data, 9);
            int v2 = getRawValue(data, 12);
            int v3 = getRawValue(data, 15);
            int v4 = getRawValue(data, 18);
            int v5 = getRawValue(data, 21);
            int v1 = getRawValue(data, 24);

            submit(getFullSignal(i, ii, v1, v2, v3, v4, v5, v6));

            v6 = getRawValue(data, 30);

            i = getRawValue(data, 33);
            ii = getRawValue(data, 36);
            v2 = getRawValue(data, 39);
            v3 = getRawValue(data, 42);
            v4 = getRawValue(data, 45);
            v5 = getRawValue(data, 48);
            v1 = getRawValue(data, 51);

            submit(getFullSignal(i, ii, v1, v2, v3, v4, v5, v6));
        }
    }

    private int getRawValue(byte[] bytes, int offset) {
        // Values at or above 2^23 are sign-extended; for example bytes FF FF FE give 16777214,
        // which minus 16777216 is -2.
        int result = ((bytes[offset] & 0xff) << 16) | ((bytes[offset + 1] & 0xff) << 8) | (bytes[offset + 2] & 0xff);
        return result < 8388608 ? result : result - 16777216;
    }

    private Double[] getFullSignal(int i, int ii, int v1, int v2, int v3, int v4, int v5, int v6) {

        double I = i / SCALE;
        double II = ii / SCALE;
        double III = ii / SCALE - i / SCALE;
        double aVR = -(i / SCALE + ii / SCALE) / 2.0;
        double aVL = i / SCALE - ((ii / SCALE) / 2.0);
        double aVF = ii / SCALE - (i / SCALE / 2.0);
        double V1 = v1 / SCALE;
        double V2 = v2 / SCALE;
        double V3 = v3 / SCALE;
        double V4 = v4 / SCALE;
        double V5 = v5 / SCALE;
        double V6 = v6 / SCALE;
        return new Double[] {I, II, III, aVR, aVL, aVF, V1, V2, V3, V4, V5, V6};
    }
}
