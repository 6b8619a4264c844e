/*
 * Creates one EK12TDataConverter over the shared buffer on first use, so decoding stops only when
 * no full frame is buffered.
 */
package cmc.ecg.driver.source.ek12t;

import cmc.ecg.driver.device.ComPortDataProcessor;

public class EK12TDataProcessor extends ComPortDataProcessor {
    public EK12TDataProcessor(Boolean send) {
        super(send);
    }

    @Override
    protected boolean selectConverter() {
        if (converter == null) {
            converter = new EK12TDataConverter(buffer);
        }
        return true;
    }
}
