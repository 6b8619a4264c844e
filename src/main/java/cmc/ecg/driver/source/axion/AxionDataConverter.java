package cmc.ecg.driver.source.axion;

import cmc.ecg.driver.device.ComPortDataConverter;
import cmc.ecg.driver.utils.Utils;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One ASCII line a sample: the counts in µV of I, II, V1..V6 as integers separated by spaces,
 * ended by '\n'.
 */
public class AxionDataConverter extends ComPortDataConverter {
    private static final Logger log = LoggerFactory.getLogger(AxionDataConverter.class);
    private static final byte LINE_END = '\n';

    public AxionDataConverter(List<Byte> data) {
        super(data);
    }

    @Override
    public boolean hasNext() {
        // True only once a whole line has arrived. A partial line stays in the buffer.
        return buffer.contains(LINE_END);
    }

    @Override
    public Double[] next() {
        final int end = buffer.indexOf(LINE_END);
        // Utils.slice reads an end of 0 as the whole buffer, so an empty line is taken apart.
        final String line = end == 0 ? "" : Utils.byteListToString(Utils.slice(buffer, 0, end), StandardCharsets.US_ASCII);
        // Removes the line together with its '\n', whether or not it is valid.
        clear(end + 1);
        // Leading, trailing and repeated spaces are allowed. A '\r' before '\n' is removed by
        // trim.
        final String[] counts = line.trim().split(" +");
        // The first line after connecting may be cut; it is dropped like any line that is not
        // eight integers.
        if (counts.length != 8) {
            log.trace("Invalid line: {}", line);
            return new Double[0];
        }
        final double[] channels = new double[8];
        try {
            for (int i = 0; i < 8; i++) {
                // Converts to mV. For example, 1500 becomes 1.5.
                channels[i] = Integer.parseInt(counts[i]) / 1000.0;
            }
        } catch (NumberFormatException e) {
            log.trace("Invalid line: {}", line);
            return new Double[0];
        }
        return Utils.twelveLeads(channels);
    }
}
