/*
 * Gives the generic serial processor the converter for the two packet kinds, built over the
 * processor's own buffer on the first call and reused after that, with selectConverter always
 * reporting success.
 */
package cmc.ecg.driver.source.pe1201a;

import cmc.ecg.driver.device.ComPortDataProcessor;

public class PE1201ADataProcessor extends ComPortDataProcessor {
    public PE1201ADataProcessor(Boolean send) {
        super(send);
    }

    @Override
    protected boolean selectConverter() {
        if (converter == null) {
            converter = new PE1201ADataConverter(buffer);
        }
        return true;
    }
}
