/*
 * Supplies the inherited serial processing with a FastecgDataConverter over the shared buffer. The
 * converter is built on the first selectConverter call and reused after that, with amp passed to
 * it unchanged.
 */
package cmc.ecg.driver.source.fastecg;

import cmc.ecg.driver.device.ComPortDataProcessor;

public class FastecgDataProcessor extends ComPortDataProcessor {
    private final boolean amp;

    public FastecgDataProcessor(Boolean send, boolean amp) {
        super(send);
        this.amp = amp;
    }

    @Override
    protected boolean selectConverter() {
        if (converter == null) {
            converter = new FastecgDataConverter(buffer, amp);
        }
        return true;
    }
}
