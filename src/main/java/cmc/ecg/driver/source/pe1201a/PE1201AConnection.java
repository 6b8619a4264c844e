/*
 * Opens a serial link to the device and drives its sampling with single-byte commands. After the
 * base connect it sends stop and then start, and before the base disconnect it sends stop.
 */
package cmc.ecg.driver.source.pe1201a;

import cmc.ecg.driver.device.ComPortConnection;

public class PE1201AConnection extends ComPortConnection {
    /**
     * Only the stop and start bytes are written by this class.
     */
    private static final byte CMD_DEVICE_TYPE        = (byte) 0xAA;
    private static final byte CMD_VERSION_INFO       = (byte) 0xBB;
    private static final byte CMD_PACE_DETECT_HIGH   = (byte) 0xDA;
    private static final byte CMD_PACE_DETECT_LOW    = (byte) 0xDB;
    private static final byte CMD_PACE_DETECT_OFF    = (byte) 0xDC;
    private static final byte CMD_START_SAMPLING     = (byte) 0xCC;
    private static final byte CMD_STOP_SAMPLING      = (byte) 0x66;

    public PE1201AConnection(String port, Boolean sendSignal) {
        super(new PE1201AComPortOptions(port), new PE1201ADataProcessor(sendSignal));
    }

    @Override
    public void connect() {
        super.connect();
        // Commands are sent only when the base connect has left a port object. Sending stop first
        // puts the device in a known state before sampling restarts.
        if (comPort != null) {
            comPort.writeBytes(new byte[]{CMD_STOP_SAMPLING}, 1);
            comPort.writeBytes(new byte[]{CMD_START_SAMPLING}, 1);
        }
    }

    @Override
    public void disconnect() {
        // Stop is sent before super.disconnect so that it goes out while the port is still held.
        if (comPort != null) {
            comPort.writeBytes(new byte[]{CMD_STOP_SAMPLING}, 1);
        }
        super.disconnect();
    }
}
