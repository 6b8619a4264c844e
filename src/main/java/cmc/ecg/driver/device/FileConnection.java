package cmc.ecg.driver.device;

import java9.util.concurrent.Flow;

/**
 * Plays a recording once on its own thread; the connection is alive until the recording ends or
 * disconnect clears connected.
 */
public abstract class FileConnection<T> implements Connection {
    protected final AbstractDataProcessor<T> processor;
    /**
     * Volatile because the playing thread reads it while disconnect clears it from another thread.
     */
    protected volatile boolean connected;
    private Thread thread;

    protected FileConnection(AbstractDataProcessor<T> processor) {
        this.processor = processor;
    }

    protected abstract void processOnce();

    @Override
    public void connect(Flow.Subscriber<Double[]> subscriber) {
        processor.subscribe(subscriber);
        connected = true;
        // Starts a new thread on each connect. processOnce must stop once connected turns false.
        thread = new Thread(this::processOnce);
        thread.start();
    }

    @Override
    public void disconnect() {
        connected = false;
    }

    @Override
    public boolean isAlive() {
        // False before connect and once the recording has played through.
        return thread != null && thread.isAlive();
    }

    @Override
    public boolean isReceivingData() {
        return isAlive();
    }
}
