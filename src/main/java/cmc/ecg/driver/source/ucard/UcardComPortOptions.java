/*
 * Binds a port name to the fixed options 115200, 8, 1 and 0.
 */
package cmc.ecg.driver.source.ucard;

import cmc.ecg.driver.device.ComPortOptions;

public class UcardComPortOptions extends ComPortOptions {

    public UcardComPortOptions(String port) {
        super(port,115200, 8, 1, 0);
    }

}
