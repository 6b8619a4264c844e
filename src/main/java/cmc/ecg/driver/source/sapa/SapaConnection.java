/*
 * Streams 12-lead samples from a USB HID device found by its manufacturer string, on a background
 * thread. connect subscribes the caller to this connection's one SapaDataProcessor, then starts a
 * thread that opens the device, sends a feature report and reads 64-byte reports in a loop,
 * handing each to the processor. disconnect only clears a volatile flag, so the loop ends after
 * the read in progress returns. disconnect and isAlive need connect to have run first, because
 * ioThread stays null until then.
 */
package cmc.ecg.driver.source.sapa;

import cmc.ecg.driver.device.RealTimeConnection;

import java9.util.concurrent.Flow;

import org.hid4java.HidDevice;
import org.hid4java.HidManager;
import org.hid4java.HidServices;
import org.hid4java.HidServicesSpecification;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SapaConnection extends RealTimeConnection {

    private static final Logger log = LoggerFactory.getLogger(SapaConnection.class);
    private final SapaDataProcessor processor = new SapaDataProcessor();
    private IOThread ioThread;

    @Override
    public void connect(Flow.Subscriber<Double[]> subscriber) {
        processor.subscribe(subscriber);
        ioThread = new IOThread();
        ioThread.start();
    }

    @Override
    public void disconnect() {
        ioThread.stopThread();
    }

    @Override
    public boolean isAlive() {
        return ioThread.isAlive();
    }

    private class IOThread extends Thread {

        /**
         * Volatile so that a stopThread call from another thread is seen by the read loop.
         */
        private volatile boolean running = true;
        private HidDevice hidDevice;

        @Override
        public void run() {
            log.trace("Connecting to Sapa Telemed");
            HidServicesSpecification hidServicesSpecification = new HidServicesSpecification();
            hidServicesSpecification.setAutoStart(false);
            HidServices hidServices = HidManager.getHidServices(hidServicesSpecification);
            // Every attached device is checked, so if several match, the last one in the list is
            // used.
            for (HidDevice attachedHidDevice : hidServices.getAttachedHidDevices()) {
                if ("Sapa Telemed".equals(attachedHidDevice.getManufacturer())) {
                    hidDevice = attachedHidDevice;
                }
            }

            // Without a matching device the thread just ends, and isAlive then turns false.
            if (hidDevice == null) {
                log.warn("No Sapa Telemed device found");
                return;
            }

            hidDevice.open();
            // A 64-byte report whose first six bytes are fixed and the rest zero, sent with report
            // id 0 before any data is read.
            byte[] sendReportBytes = new byte[64];
            System.arraycopy(new byte[]{4, 3, 0, 0, -127, 5}, 0, sendReportBytes, 0, 6);
            hidDevice.sendFeatureReport(sendReportBytes, (byte) 0);
            process();
            // Releases the device once reading ends, so a later connection can open it again.
            hidDevice.close();
            hidServices.shutdown();
        }

        private void process() {
            byte[] buffer = new byte[64];
            while (running) {
                int numberOfBytes = hidDevice.read(buffer);
                // A result of -1 means the device is gone, so reading stops and the device is
                // released below.
                if (numberOfBytes == -1) {
                    log.info("Sapa Telemed disconnected");
                    break;
                }
                // Any short read also stops the loop, because the processor reads fixed offsets up
                // to index 53.
                if (numberOfBytes != 64) {
                    log.warn("Sapa Telemed: Unexpected number of bytes read: {}", numberOfBytes);
                    break;
                }
                log.trace("Sapa Telemed: Data received {}", buffer);
                // Receipt is recorded for every full report, even one the processor later drops
                // for bad headers.
                registerDataReceived();
                processor.process(buffer);
            }
        }

        void stopThread() {
            running = false;
        }
    }

    @Override
    protected String getInfo() {
        return "Sapa Telemed";
    }
}
