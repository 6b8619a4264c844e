/*
 * EK12T device on a serial port, with its 18-byte frames decoded by EK12TDataProcessor.
 */
package cmc.ecg.driver.source.ek12t;

import cmc.ecg.driver.device.ComPortConnection;

public class EK12TConnection extends ComPortConnection {
    public EK12TConnection(String port, Boolean sendSignal) {
        super(new EK12TComPortOptions(port), new EK12TDataProcessor(sendSignal));
    }
}
