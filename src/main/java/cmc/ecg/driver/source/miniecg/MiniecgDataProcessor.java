/*
 * Gives the generic serial processor a converter for this device, built over the processor's own
 * buffer on the first call and reused after that, with selectConverter always reporting success.
 */
package cmc.ecg.driver.source.miniecg;

import cmc.ecg.driver.device.ComPortDataProcessor;

public class MiniecgDataProcessor extends ComPortDataProcessor {
    public MiniecgDataProcessor(Boolean send) {
        super(send);
    }

    @Override
    protected boolean selectConverter() {
        if (converter == null) {
            converter = new MiniecgDataConverter(buffer);
        }
        return true;
    }
}
