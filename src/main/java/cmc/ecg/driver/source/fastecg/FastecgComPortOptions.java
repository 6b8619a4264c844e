/*
 * FastECG serial settings: 115200 baud, 8 data bits, one stop bit and no parity.
 */
package cmc.ecg.driver.source.fastecg;

import cmc.ecg.driver.device.ComPortOptions;

public class FastecgComPortOptions extends ComPortOptions {
    public FastecgComPortOptions(String port) {
        super(port, 115200, 8, 1, 0);
    }
}
