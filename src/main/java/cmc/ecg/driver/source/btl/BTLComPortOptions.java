/*
 * BTL serial settings: 115200 baud, 8 data bits, one stop bit and no parity.
 */
package cmc.ecg.driver.source.btl;

import cmc.ecg.driver.device.ComPortOptions;

public class BTLComPortOptions extends ComPortOptions {
    public BTLComPortOptions(String port) {
        super(port, 115200, 8, 1, 0);
    }
}
