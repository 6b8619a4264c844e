/*
 * EK12T serial settings: 115200 baud, 8 data bits, one stop bit and no parity.
 */
package cmc.ecg.driver.source.ek12t;

import cmc.ecg.driver.device.ComPortOptions;

public class EK12TComPortOptions extends ComPortOptions {
    public EK12TComPortOptions(String port) {
        super(port, 115200, 8, 1, 0);
    }
}
