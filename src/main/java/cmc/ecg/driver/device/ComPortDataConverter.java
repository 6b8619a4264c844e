package cmc.ecg.driver.device;

import java.util.List;

/**
 * Reads frames from the start of a shared byte buffer; next() returns an empty array for a frame
 * that holds no signal.
 */
public abstract class ComPortDataConverter {
    /**
     * Shared with the processor, which appends to it. Frames are consumed from index 0.
     */
    protected final List<Byte> buffer;

    protected ComPortDataConverter(List<Byte> buffer) {
        this.buffer = buffer;
    }

    public abstract boolean hasNext();

    public abstract Double[] next();

    /**
     * Drops the first n bytes of the buffer.
     */
    protected void clear(int n) {
        // Throws IndexOutOfBoundsException if n exceeds the buffer size.
        buffer.subList(0, n).clear();
    }
}
