/*
 * Holds immutable serial settings that ComPortConnection passes unchanged to setComPortParameters.
 * stopBits and parity are jSerialComm's int constants.
 */
package cmc.ecg.driver.device;

/**
 * Serial port settings as jSerialComm takes them.
 */
public class ComPortOptions {
    private final String port;
    private final int baudRate;
    private final int dataBits;
    private final int stopBits;
    /**
     * 0 is jSerialComm's constant for no parity, as used by every device subclass here.
     */
    private final int parity;

    public ComPortOptions(String port, int baudRate, int dataBits, int stopBits, int parity) {
        this.port = port;
        this.baudRate = baudRate;
        this.dataBits = dataBits;
        this.stopBits = stopBits;
        this.parity = parity;
    }

    public String getPort() {
        return port;
    }

    public int getBaudRate() {
        return baudRate;
    }

    public int getDataBits() {
        return dataBits;
    }

    public int getStopBits() {
        return stopBits;
    }

    public int getParity() {
        return parity;
    }
}
