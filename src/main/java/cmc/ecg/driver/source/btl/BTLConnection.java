package cmc.ecg.driver.source.btl;

import cmc.ecg.driver.device.ComPortConnection;

import java.nio.charset.StandardCharsets;

public class BTLConnection extends ComPortConnection {
    /**
     * Sent to the device after each successful open.
     */
    private final String key;

    public BTLConnection(String port, Boolean sendSignal, String key) {
        super(new BTLComPortOptions(port), new BTLDataProcessor(sendSignal));
        this.key = key;
    }

    @Override
    public void connect() {
        super.connect();
        // The device starts sending once it has read its key, as ASCII ended by a newline.
        if (comPort != null) {
            final byte[] command = (key + "\n").getBytes(StandardCharsets.US_ASCII);
            comPort.writeBytes(command, command.length);
        }
    }
}
