/*
 * Finds the device's two packet kinds in the shared serial buffer and decodes them; each packet
 * holds two 8-channel samples. hasNext looks for the earliest three-byte header and copies the
 * whole packet once enough bytes have arrived. next trims the buffer and decodes the packet,
 * returning the first sample and keeping the second for the following hasNext and next pair. A4
 * packets set absolute fiducial values that A3 packets depend on, so A3 packets give empty frames
 * until the first A4 packet has been read.
 */
package cmc.ecg.driver.source.pe1201a;

import cmc.ecg.driver.device.ComPortDataConverter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PE1201ADataConverter extends ComPortDataConverter {
    private static final Logger log = LoggerFactory.getLogger(PE1201ADataConverter.class);

    /**
     * Total packet lengths, including the 3 header bytes: A3 holds 16 two-byte deltas, and A4
     * holds 8 three-byte fiducials plus 8 two-byte deltas.
     */
    private static final int PKG_A3_SIZE = 35;
    private static final int PKG_A4_SIZE = 43;

    private static final byte HEADER1   = (byte) 0xAA;
    private static final byte HEADER2   = (byte) 0x55;
    private static final byte PKG_A3_FLAG   = (byte) 0xA3;
    private static final byte PKG_A4_FLAG   = (byte) 0xA4;
    private static final List<Byte> PKG_A3_HEADER_LIST = Arrays.asList(HEADER1, HEADER2, PKG_A3_FLAG);
    private static final List<Byte> PKG_A4_HEADER_LIST = Arrays.asList(HEADER1, HEADER2, PKG_A4_FLAG);

    /**
     * 524288, the midpoint of the 20-bit fiducial range, is subtracted so that a centred reading
     * gives 0.
     */
    private static final int BASELINE = 256 * 256 * 8;
    /**
     * 150 / 65536, about 0.00229 output units per count.
     */
    private static final double RESOLUTION = 150.0 / (1 << 16);

    /**
     * One value per channel, each null until the first A4 packet; this is why convertA3 checks
     * them all.
     */
    private final Integer[] fiducial = new Integer[8];

    private int packetStart;
    private List<Byte> packet;

    private Double[] sample1;
    private Double[] sample2;
    /**
     * True between returning sample1 and returning sample2, and while it is set hasNext skips the
     * header search.
     */
    private boolean sample1sent = false;

    public PE1201ADataConverter(List<Byte> data) {
        super(data);
    }

    @Override
    public boolean hasNext() {
        // The second sample of the last packet is still pending
        if (sample1sent) {
            return true;
        }
        final int pkgA3StartIndex = Collections.indexOfSubList(buffer, PKG_A3_HEADER_LIST);
        final int pkgA4StartIndex = Collections.indexOfSubList(buffer, PKG_A4_HEADER_LIST);
        if (pkgA3StartIndex == -1 && pkgA4StartIndex == -1) {
            return false;
        }
        // Only the earliest header is used, and only once its whole packet is buffered. If that
        // packet is still incomplete the result is false even when a later packet is complete, so
        // the buffer grows until the earliest packet arrives. Bytes before the header are left for
        // clear in next.
        if (pkgA3StartIndex > -1 && (pkgA4StartIndex == -1 || pkgA3StartIndex < pkgA4StartIndex)
                && buffer.size() >= pkgA3StartIndex + PKG_A3_SIZE) {
            packetStart = pkgA3StartIndex;
            packet = new ArrayList<>(buffer.subList(pkgA3StartIndex, pkgA3StartIndex + PKG_A3_SIZE));
            return true;
        }
        if (pkgA4StartIndex > -1 && (pkgA3StartIndex == -1 || pkgA4StartIndex < pkgA3StartIndex)
                && buffer.size() >= pkgA4StartIndex + PKG_A4_SIZE) {
            packetStart = pkgA4StartIndex;
            packet = new ArrayList<>(buffer.subList(pkgA4StartIndex, pkgA4StartIndex + PKG_A4_SIZE));
            return true;
        }
        return false;
    }

    @Override
    public Double[] next() {
        Double[] result = new Double[0];
        // Returns the held second sample without touching the buffer.
        if (sample1sent) {
            sample1sent = false;
            result = sample2;
        } else {
            if (packet == null) {
                log.trace("Invalid packet: null");
            }
            if (packet.size() == PKG_A3_SIZE) {
                // The buffer is cleared up to the packet end before decoding, so a packet that
                // fails to decode is not read again.
                clear(packetStart + PKG_A3_SIZE);
                // If decoding fails, the result stays an empty frame and the flag stays false, so
                // no second sample follows.
                if (convertA3(packet)) {
                    sample1sent = true;
                    result = sample1;
                }
            }
            if (packet.size() == PKG_A4_SIZE) {
                clear(packetStart + PKG_A4_SIZE);
                if (convertA4(packet)) {
                    sample1sent = true;
                    result = sample1;
                }
            }
        }
        return result;
    }

    // A3 packets carry two samples as 16-bit deltas from the last fiducial values
    private boolean convertA3(List<Byte> packet) {
        if (Arrays.stream(fiducial).anyMatch(Objects::isNull)) {
            log.trace("No fiducial data");
            return false;
        }
        final double[] smpl1 = new double[8];
        final double[] smpl2 = new double[8];
        for (int i = 0; i < 8; i++) {
            // Sample 1 deltas sit in bytes 3 to 18 and sample 2 deltas in bytes 19 to 34, two
            // bytes per channel. With fiducial 524288 and delta 100, the value is (524288 + 100 -
            // 524288) * 150 / 65536, about 0.229.
            smpl1[i] = (fiducial[i] + convert2btoi(packet.get(2 * i + 3), packet.get(2 * i + 4)) - BASELINE)
                    * RESOLUTION;
            smpl2[i] = (fiducial[i] + convert2btoi(packet.get(2 * i + 19), packet.get(2 * i + 20)) - BASELINE)
                    * RESOLUTION;
        }
        sample1 = convert8chto12lead(smpl1[0], smpl1[1], smpl1[2], smpl1[3], smpl1[4], smpl1[5], smpl1[6], smpl1[7]);
        sample2 = convert8chto12lead(smpl2[0], smpl2[1], smpl2[2], smpl2[3], smpl2[4], smpl2[5], smpl2[6], smpl2[7]);
        return true;
    }

    // A4 packets carry new fiducial values followed by 16-bit deltas for the second sample
    private boolean convertA4(List<Byte> packet) {
        final double[] smpl1 = new double[8];
        final double[] smpl2 = new double[8];
        for (int i = 0; i < 8; i++) {
            // Fiducials use bytes 3 to 26, three per channel. Sample 1 is the fiducial itself, and
            // sample 2's deltas are in bytes 27 to 42.
            fiducial[i] = convert3btoi(packet.get(3 * i + 3), packet.get(3 * i + 4), packet.get(3 * i + 5));
            smpl1[i] = (fiducial[i] - BASELINE) * RESOLUTION;
            smpl2[i] = (fiducial[i] + convert2btoi(packet.get(2 * i + 27), packet.get(2 * i + 28)) - BASELINE)
                    * RESOLUTION;
        }
        sample1 = convert8chto12lead(smpl1[0], smpl1[1], smpl1[2], smpl1[3], smpl1[4], smpl1[5], smpl1[6], smpl1[7]);
        sample2 = convert8chto12lead(smpl2[0], smpl2[1], smpl2[2], smpl2[3], smpl2[4], smpl2[5], smpl2[6], smpl2[7]);
        log.trace("Fiducial: {}", Arrays.toString(fiducial));
        return true;
    }

    // Little-endian 20-bit unsigned value
    private int convert3btoi(byte b1, byte b2, byte b3) {
        // Only the low 4 bits of the third byte count, so values run from 0 to 1048575. Bytes 00
        // 00 08 give 524288, which equals BASELINE and so scales to 0.
        return (b3 & 0xf) << 16 | (b2 & 0xff) << 8 | b1 & 0xff;
    }

    // Little-endian 16-bit signed value
    private short convert2btoi(byte b1, byte b2) {
        // The short cast keeps the sign: bytes FF FF give -1, and bytes 00 80 give -32768.
        return (short) ((b2 & 0xff) << 8 | b1 & 0xff);
    }

    private Double[] convert8chto12lead(double ch1, double ch2, double ch3, double ch4, double ch5, double ch6,
            double ch7, double ch8) {
        // ch1 and ch2 combine into the six limb leads, and ch3 to ch8 pass straight to V1 to V6.
        // With ch1 = 1 and ch2 = 2, this gives I = 1, II = -1, III = -2, aVR = 0, aVL = 1.5 and
        // aVF = -1.5.
        final double I = -ch1 + ch2;
        final double II = -ch1;
        final double III = -ch2;
        final double aVR = ch1 - (ch2 / 2);
        final double aVL = -ch1 / 2 + ch2;
        final double aVF = -(ch1 + ch2) / 2;
        final double V1 = ch3;
        final double V2 = ch4;
        final double V3 = ch5;
        final double V4 = ch6;
        final double V5 = ch7;
        final double V6 = ch8;
        return new Double[]{I, II, III, aVR, aVL, aVF, V1, V2, V3, V4, V5, V6};
    }
}
