/*
 * Opens a serial port with the given options and subscribes the caller to the device processor. It
 * then feeds each block of received bytes to that processor on jSerialComm's event thread.
 * Liveness needs both an open port and data received within the base class's timeout.
 */
package cmc.ecg.driver.device;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;

import java9.util.concurrent.Flow;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens a serial port by name or path and hands each read to the device's processor; comPort
 * stays null while the port is closed.
 */
public class ComPortConnection extends RealTimeConnection {
    private static final Logger log = LoggerFactory.getLogger(ComPortConnection.class);

    private final ComPortOptions options;
    private final ComPortDataProcessor processor;
    protected SerialPort comPort;

    public ComPortConnection(ComPortOptions options, ComPortDataProcessor processor) {
        this.options = options;
        this.processor = processor;
    }

    @Override
    public void connect(Flow.Subscriber<Double[]> subscriber) {
        // The subscriber is attached before the port opens, so it gets the samples decoded from
        // the very first read.
        processor.subscribe(subscriber);
        connect();
    }

    public void connect() {
        final SerialPort port;
        try {
            port = SerialPort.getCommPort(options.getPort());
        } catch (SerialPortInvalidPortException e) {
            log.warn("No port {}", getInfo());
            return;
        }
        port.setComPortParameters(options.getBaudRate(), options.getDataBits(), options.getStopBits(),
                options.getParity());
        // A port that fails to open is never assigned, so isAlive stays false and disconnect does
        // nothing.
        if (!port.openPort()) {
            log.warn("Cannot open port {}", getInfo());
            return;
        }
        port.addDataListener(new SerialPortDataListener() {
            @Override
            public int getListeningEvents() {
                return SerialPort.LISTENING_EVENT_DATA_RECEIVED;
            }

            @Override
            public void serialEvent(SerialPortEvent event) {
                // The time is stamped before decoding, so a read that completes no sample still
                // counts as data received.
                registerDataReceived();
                processor.process(event.getReceivedData());
            }
        });
        // comPort is set only after the listener is registered, so a non-null comPort means an
        // open port that is being listened to.
        comPort = port;
        log.info("Port {} opened", getInfo());
    }

    @Override
    public void disconnect() {
        if (comPort != null) {
            comPort.closePort();
            comPort = null;
        }
    }

    @Override
    public boolean isAlive() {
        // An open port is not enough; the port must also have delivered data in the last 2 s.
        return comPort != null && comPort.isOpen() && isReceivingData();
    }

    @Override
    protected String getInfo() {
        return options.getPort();
    }
}
