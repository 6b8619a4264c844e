/*
 * Axion device on a serial port, with its text lines decoded by AxionDataProcessor.
 */
package cmc.ecg.driver.source.axion;

import cmc.ecg.driver.device.ComPortConnection;

public class AxionConnection extends ComPortConnection {
    public AxionConnection(String port, Boolean sendSignal) {
        super(new AxionComPortOptions(port), new AxionDataProcessor(sendSignal));
    }
}
