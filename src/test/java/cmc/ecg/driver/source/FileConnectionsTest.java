/*
 * Plays two file-backed connections into a subscriber that queues every sample, then checks how
 * many samples arrive and in what order. SerialConnectionTest also uses Collector.
 */
package cmc.ecg.driver.source;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import cmc.ecg.driver.device.Connection;
import cmc.ecg.driver.source.ek12t.EK12TFileConnection;
import cmc.ecg.driver.source.json.JsonFileConnection;

import java.io.ByteArrayInputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import java9.util.concurrent.Flow;

import org.junit.jupiter.api.Test;

class FileConnectionsTest {
    static class Collector implements Flow.Subscriber<Double[]> {
        final BlockingQueue<Double[]> samples = new LinkedBlockingQueue<>();

        @Override
        public void onSubscribe(Flow.Subscription subscription) {
            // Long.MAX_VALUE asks for an unbounded number of items, so demand never holds the
            // connection back.
            subscription.request(Long.MAX_VALUE);
        }

        @Override
        public void onNext(Double[] item) {
            samples.add(item);
        }

        /**
         * Errors and completion are ignored, so a failure shows up only as fewer samples.
         */
        @Override
        public void onError(Throwable throwable) {
        }

        @Override
        public void onComplete() {
        }
    }

    /** Plays the recording to its end, then gives what the subscriber got. */
    private static BlockingQueue<Double[]> play(Connection connection) throws InterruptedException {
        final Collector collector = new Collector();
        connection.connect(collector);
        // Polls every 10 ms until the connection stops, then waits 200 ms more for samples still
        // being handed over.
        while (connection.isAlive()) {
            Thread.sleep(10);
        }
        Thread.sleep(200);
        return collector.samples;
    }

    @Test
    void jsonFileConnectionPlaysTheLeadsInTheirNamedOrder() throws Exception {
        final BlockingQueue<Double[]> samples = play(new JsonFileConnection(
                "{\"fs\":100,\"names\":[\"II\",\"I\"],\"I\":[1,2,3],\"II\":[4,5,6]}"));
        assertEquals(3, samples.size());
        assertArrayEquals(new Double[]{4.0, 1.0}, samples.poll());
        assertArrayEquals(new Double[]{5.0, 2.0}, samples.poll());
    }

    @Test
    void ek12tFileConnectionPlaysTheStream() throws Exception {
        // Each frame opens with two 0xFF bytes, written as -1, followed by the same lead pairs as
        // in DataProcessorsTest. Three copies give three samples, with II at -0.5.
        final byte[] frame = {-1, -1, 71, 104, 60, 12, 64, 0, 64, 0, 64, 0, 64, 0, 64, 0, 64, 0};
        final byte[] stream = new byte[frame.length * 3];
        for (int i = 0; i < 3; i++) {
            System.arraycopy(frame, 0, stream, i * frame.length, frame.length);
        }
        final BlockingQueue<Double[]> samples = play(new EK12TFileConnection(new ByteArrayInputStream(stream), true));
        assertEquals(3, samples.size());
        assertEquals(-0.5, samples.poll()[1], 1e-9);
    }
}
