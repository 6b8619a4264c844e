/*
 * Serial processor that decodes its buffer with a UcardDataConverter and always reports a
 * converter as selected.
 */
package cmc.ecg.driver.source.ucard;

import cmc.ecg.driver.device.ComPortDataProcessor;

public class UcardDataProcessor extends ComPortDataProcessor {

    public UcardDataProcessor(Boolean send) {
        super(send);
    }

    @Override
    protected boolean selectConverter() {
        // The converter is built once and kept, so every call reads the same buffer object.
        if (converter == null) {
            converter = new UcardDataConverter(buffer);
        }
        return true;
    }
}
