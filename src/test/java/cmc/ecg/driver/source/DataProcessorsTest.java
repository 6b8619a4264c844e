/*
 * Feeds hand-built chunks to each source's processor and checks what it emits. Most frames encode
 * I = 1 mV and II = -0.5 mV and must give LEADS, while the rest check single values against each
 * format's scale. The cases also cover skipping junk bytes, joining a frame split over chunks, and
 * dropping frames with a bad checksum, CRC or header.
 */
package cmc.ecg.driver.source;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import cmc.ecg.driver.device.AbstractDataProcessor;
import cmc.ecg.driver.source.axion.AxionDataProcessor;
import cmc.ecg.driver.source.bionet.BionetDataProcessor;
import cmc.ecg.driver.source.btl.BTLDataProcessor;
import cmc.ecg.driver.source.ek12t.EK12TDataProcessor;
import cmc.ecg.driver.source.fastecg.FastecgDataProcessor;
import cmc.ecg.driver.source.miniecg.MiniecgDataProcessor;
import cmc.ecg.driver.source.pe1201a.PE1201ADataProcessor;
import cmc.ecg.driver.source.sapa.SapaDataProcessor;
import cmc.ecg.driver.source.ucard.UcardDataProcessor;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Each decoder through its processor, on frames built here: I = 1 mV, II = -0.5 mV, V1..V6 = 0
 * where the format carries them, so every 12-lead result is checked against the same leads.
 */
class DataProcessorsTest {
    private static final Double[] LEADS = {1.0, -0.5, -1.5, -0.25, 1.25, -1.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0};

    @SafeVarargs
    private static <T> List<Double[]> decode(AbstractDataProcessor<T> processor, T... chunks) throws Exception {
        final List<Double[]> samples = new ArrayList<>();
        // Subscribes before any chunk is fed so no sample is lost; get then waits on the future
        // from consume, which the test relies on completing after close.
        final java9.util.concurrent.CompletableFuture<Void> done = processor.consume(samples::add);
        for (T chunk : chunks) {
            processor.process(chunk);
        }
        processor.close();
        done.get();
        return samples;
    }

    private static byte[] bytes(int... values) {
        final byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (byte) values[i];
        }
        return result;
    }

    @Test
    void ek12tSkipsBytesBeforeTheMarkersAndWaitsForAWholeFrame() throws Exception {
        // 8192 + 1000 = 71 << 7 | 104, 8192 - 500 = 60 << 7 | 12, 8192 = 64 << 7
        final byte[] frame = bytes(5, 0x80, 0x80, 71, 104, 60, 12, 64, 0, 64, 0, 64, 0, 64, 0, 64, 0, 64, 0);
        // Split at 10, the frame spans both chunks, so its sample can come only once the second
        // chunk arrives; the leading 5 is skipped.
        final List<Double[]> samples = decode(new EK12TDataProcessor(true),
                java.util.Arrays.copyOfRange(frame, 0, 10), java.util.Arrays.copyOfRange(frame, 10, 19));
        assertEquals(1, samples.size());
        assertArrayEquals(LEADS, samples.get(0));
    }

    @Test
    void axionDecodesLinesAndDropsACutOne() throws Exception {
        // The three-value line is dropped, counts of 1000 and -500 come out as 1 and -0.5, and the
        // empty line adds nothing.
        final List<Double[]> samples = decode(new AxionDataProcessor(true),
                "0 0 0\n1000 -500 0 0 0 0 0 0\n\n".getBytes(StandardCharsets.US_ASCII));
        assertEquals(1, samples.size());
        assertArrayEquals(LEADS, samples.get(0));
    }

    @Test
    void fastecgAmpCountsAreTenTimesLarger() throws Exception {
        final byte[] frame = bytes(0x55, 0xAA, 0xE8, 0x03, 0x0C, 0xFE, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        assertArrayEquals(LEADS, decode(new FastecgDataProcessor(true, false), frame).get(0));
        // The same bytes with amp on give one tenth: 1 becomes 0.1 and -0.5 becomes -0.05.
        final Double[] amp = decode(new FastecgDataProcessor(true, true), frame).get(0);
        assertEquals(0.1, amp[0], 1e-9);
        assertEquals(-0.05, amp[1], 1e-9);
    }

    @Test
    void btlSkipsAFrameWithABadChecksum() throws Exception {
        final byte[] bad = bytes(0xB7, 0x03, 0xE8, 0xFE, 0x0C, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x00);
        final byte[] good = bad.clone();
        // All other data bytes are zero, so this XOR of four equals the XOR of bytes 1 to 16; bad
        // has 0 there instead.
        good[17] = (byte) (0x03 ^ 0xE8 ^ 0xFE ^ 0x0C);
        final List<Double[]> samples = decode(new BTLDataProcessor(true), bad, good);
        assertEquals(1, samples.size());
        assertArrayEquals(LEADS, samples.get(0));
    }

    @Test
    void bionetDecodesEverySampleOfADatagram() throws Exception {
        final byte[] sample = bytes(0x03, 0xE8, 0xFE, 0x0C, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        final byte[] datagram = new byte[32];
        System.arraycopy(sample, 0, datagram, 0, 16);
        System.arraycopy(sample, 0, datagram, 16, 16);
        // Both 16-byte samples come out, and checking the second shows the offset moves on.
        final List<Double[]> samples = decode(new BionetDataProcessor(), datagram);
        assertEquals(2, samples.size());
        assertArrayEquals(LEADS, samples.get(1));
    }

    @Test
    void ucardSkipsAPacketWithABadChecksum() throws Exception {
        final byte[] good = new byte[22];
        good[0] = 0x7E;
        good[1] = (byte) 0x81;
        good[2] = 0x36;
        good[3] = 2;  // I = 2 << 4 counts
        good[21] = 2;
        final byte[] bad = good.clone();
        bad[21] = 3;
        // Two junk bytes, then a packet that differs from good only in byte 21, then good. Just
        // one sample comes out: I = 2 << 4 = 32 counts at 484 counts per mV, about 0.066.
        final List<Double[]> samples = decode(new UcardDataProcessor(true), bytes(9, 9), bad, good);
        assertEquals(1, samples.size());
        assertEquals(32 / 484.0, samples.get(0)[0], 1e-9);
    }

    @Test
    void sapaDropsAFrameWithAWrongHeader() throws Exception {
        final byte[] frame = new byte[64];
        frame[0] = (byte) 0xC0;
        frame[27] = (byte) 0xC0;
        frame[8] = 100;  // I of the first sample
        frame[38] = 50;  // II of the second sample
        final byte[] wrong = frame.clone();
        wrong[27] = 0;
        final List<Double[]> samples = decode(new SapaDataProcessor(), wrong, frame);
        assertEquals(2, samples.size());
        assertEquals(100 / 12582.9105, samples.get(0)[0], 1e-9);
        assertEquals(50 / 12582.9105, samples.get(1)[1], 1e-9);
    }

    @Test
    void miniecgSkipsABadCrcAndSendsNoTextPacket() throws Exception {
        final byte[] text = miniecgPacket(0);
        final byte[] signal = miniecgPacket(1);
        final byte[] bad = signal.clone();
        bad[34] ^= 1;
        final List<Double[]> samples = decode(new MiniecgDataProcessor(true), text, bad, signal);
        assertEquals(1, samples.size());
        // II = -164 / 163.835 ≈ -1.001; the type 0 packet before it gives no sample, and with the
        // flag false even a valid signal packet gives none.
        assertEquals(-164 / 163.835, samples.get(0)[1], 1e-9);
        assertEquals(0, decode(new MiniecgDataProcessor(false), signal).size());
    }

    private static byte[] miniecgPacket(int type) {
        final byte[] packet = new byte[35];
        packet[4] = (byte) type;
        packet[10] = (byte) 0xFF;  // II = -164 counts
        packet[11] = (byte) 0xFF;
        packet[12] = (byte) 0x5C;
        // An MSB-first CRC with polynomial 0x04C11DB7, all ones to start, runs over bytes 0 to 30
        // and then one zero byte for i = 31, with no final XOR. Its four bytes go big-endian into
        // 31..34, each cut to 7 bits.
        int crc = 0xFFFFFFFF;
        for (int i = 0; i <= 31; i++) {
            crc ^= (i < 31 ? packet[i] & 0xFF : 0) << 24;
            for (int bit = 0; bit < 8; bit++) {
                crc = crc < 0 ? crc << 1 ^ 0x04C11DB7 : crc << 1;
            }
        }
        for (int i = 0; i < 4; i++) {
            packet[31 + i] = (byte) (crc >> (24 - 8 * i) & 0x7F);
        }
        return packet;
    }

    @Test
    void pe1201aDropsA3PacketsUntilAnA4GivesTheFiducials() throws Exception {
        final byte[] a3 = new byte[35];
        a3[0] = (byte) 0xAA;
        a3[1] = 0x55;
        a3[2] = (byte) 0xA3;
        a3[3] = 10;  // channel 1 of the first sample, from the fiducial
        // The first A3 comes before any fiducials and is dropped, and the two junk bytes are
        // skipped. The A4 gives two samples and the A3 after it two more, four in all.
        final List<Double[]> samples = decode(new PE1201ADataProcessor(true), a3, bytes(1, 2), pe1201aA4(), a3);
        assertEquals(4, samples.size());
        // 150 / 65536 ≈ 0.002289 per count. II comes out as the negative of channel 1's offset, so
        // 100 counts give ≈ -0.2289, and the A3's 10 on top give 110, ≈ -0.2518.
        final double resolution = 150.0 / (1 << 16);
        assertEquals(-100 * resolution, samples.get(0)[1], 1e-9);
        assertEquals(-110 * resolution, samples.get(2)[1], 1e-9);
        assertEquals(-100 * resolution, samples.get(3)[1], 1e-9);
    }

    /** Fiducials at the baseline but channel 1 at 100 counts above it, the second sample the same. */
    static byte[] pe1201aA4() {
        // SerialConnectionTest also writes this packet to its pseudo-terminal, so a change here
        // changes what that test sees.
        final byte[] a4 = new byte[43];
        a4[0] = (byte) 0xAA;
        a4[1] = 0x55;
        a4[2] = (byte) 0xA4;
        for (int i = 0; i < 8; i++) {
            a4[3 * i + 5] = 8;  // the baseline, 2^19
        }
        a4[3] = 100;
        return a4;
    }
}
