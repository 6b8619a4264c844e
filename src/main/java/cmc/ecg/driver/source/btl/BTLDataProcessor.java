/*
 * Creates one BTLDataConverter over the shared buffer on first use and always reports that
 * converter as selected.
 */
package cmc.ecg.driver.source.btl;

import cmc.ecg.driver.device.ComPortDataProcessor;

public class BTLDataProcessor extends ComPortDataProcessor {
    public BTLDataProcessor(Boolean send) {
        super(send);
    }

    @Override
    protected boolean selectConverter() {
        if (converter == null) {
            converter = new BTLDataConverter(buffer);
        }
        return true;
    }
}
