/*
 * Creates one AxionDataConverter over the shared buffer on first use. Because it always reports
 * success, decoding stops only when no complete line is buffered.
 */
package cmc.ecg.driver.source.axion;

import cmc.ecg.driver.device.ComPortDataProcessor;

public class AxionDataProcessor extends ComPortDataProcessor {
    public AxionDataProcessor(Boolean send) {
        super(send);
    }

    @Override
    protected boolean selectConverter() {
        if (converter == null) {
            converter = new AxionDataConverter(buffer);
        }
        return true;
    }
}
