package cmc.ecg.driver.source.fastecg;

import cmc.ecg.driver.device.ComPortConnection;

/**
 * The amp variant sends counts ten times larger.
 */
public class FastecgConnection extends ComPortConnection {
    public FastecgConnection(String port, Boolean sendSignal, boolean amp) {
        // amp sets the converter's divisor to 10000 instead of 1000.
        super(new FastecgComPortOptions(port), new FastecgDataProcessor(sendSignal, amp));
    }
}
