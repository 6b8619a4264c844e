/*
 * Pairs the given port with this device's fixed serial options and with a processor that receives
 * the send flag.
 */
package cmc.ecg.driver.source.miniecg;

import cmc.ecg.driver.device.ComPortConnection;

public class MiniecgConnection extends ComPortConnection {
    public MiniecgConnection(String port, Boolean sendSignal) {
        super(new MiniecgComPortOptions(port), new MiniecgDataProcessor(sendSignal));
    }
}
