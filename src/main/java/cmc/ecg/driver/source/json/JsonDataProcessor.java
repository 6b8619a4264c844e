/*
 * Passes each parsed multi-lead frame straight to the inherited submit step, with no filtering or
 * conversion.
 */
package cmc.ecg.driver.source.json;

import cmc.ecg.driver.device.AbstractDataProcessor;

public class JsonDataProcessor extends AbstractDataProcessor<Double[]> {
    @Override
    public void process(Double[] data) {
        submit(data);
    }
}
