/*
 * Finds fixed 35-byte device packets in the shared serial byte buffer and decodes them. hasNext
 * slides a window over the buffer until the first 31 bytes match the 4 trailing checksum bytes,
 * and keeps that window in packet and its offset in packetEnd. next then trims the buffer with
 * that offset and turns the packet into either a logged text message or a 12-lead frame. next
 * relies on the state left by the last hasNext that returned true, so the two must be called in
 * that order.
 */
package cmc.ecg.driver.source.miniecg;

import cmc.ecg.driver.device.ComPortDataConverter;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MiniecgDataConverter extends ComPortDataConverter {
    private static final Logger log = LoggerFactory.getLogger(MiniecgDataConverter.class);

    /**
     * Filled once per instance in the constructor and read by checksum, which handles one byte per
     * table lookup.
     */
    private final int[] checksumTable = new int[256];
    private List<Byte> packet;

    public MiniecgDataConverter(List<Byte> data) {
        super(data);

        // CRC-32 lookup table, polynomial 0x04C11DB7, MSB first
        for (int i = 0; i < 256; i++) {
            int c = i << 24;
            for (int j = 0; j < 8; j++) {
                final boolean msb = (c & 0x80000000) != 0;
                c <<= 1;
                if (msb) {
                    c ^= 0x04c11db7;
                }
            }
            checksumTable[i] = c;
        }
    }

    private int packetEnd = 0;
    @Override
    public boolean hasNext() {
        // Tries every start offset from 0 to size - 35; with fewer than 35 buffered bytes the loop
        // never runs and the result is false.
        for (int index = 0; index <= buffer.size() - 35; index++) {
            packet = new ArrayList<>(buffer.subList(index, index + 35));
            if (validateChecksum(packet)) {
                // The stored offset points past the 31 data bytes, not past the 4 checksum bytes,
                // and it is what next passes to clear.
                packetEnd = index + 31;
                return true;
            }
            // packetEnd is at least 31 once any packet has matched, so mismatches are traced only
            // after the first match and not while the packet boundary is first being found.
            if (packetEnd != 0) {
                log.trace("Invalid checksum");
            }
        }
        return false;
    }

    private boolean validateChecksum(List<Byte> packet) {
        // The CRC starts from all ones, covers the 31 data bytes plus one extra zero byte, and is
        // not inverted at the end.
        int crc = 0xFFFFFFFF;
        for (int i = 0; i < 31; i++) {
            crc = checksum(crc, packet.get(i));
        }
        crc = checksum(crc, (byte) 0);
        // Each trailing byte carries only 7 bits of one CRC byte, high byte first, so a checksum
        // byte with its top bit set (a negative Java byte) never matches.
        final byte crc3 = (byte) ((crc >> 24) & 0x7F);
        final byte crc2 = (byte) ((crc >> 16) & 0x7F);
        final byte crc1 = (byte) ((crc >> 8) & 0x7F);
        final byte crc0 = (byte) (crc & 0x7F);
        return crc3 == packet.get(31)
            && crc2 == packet.get(32)
            && crc1 == packet.get(33)
            && crc0 == packet.get(34);
    }

    private int checksum(int crc, byte b) {
        // crc >> 24 keeps the sign bits, but the & 0xff after the xor leaves only the top CRC byte
        // mixed with b as the table index.
        return crc << 8 ^ checksumTable[(crc >> 24 ^ b) & 0xff];
    }

    @Override
    public Double[] next() {
        clear(packetEnd);

        // Byte 4 selects the packet kind: 0 is text, 1 and 2 pick a scale in getScale, and any
        // other value keeps raw counts.
        byte packetType = packet.get(4);
        if (packetType == 0) {
            // Text message from the device
            final StringBuilder stringBuilder = new StringBuilder();
            // Text runs from byte 5 to byte 30 and ends at the first zero byte; printable ASCII is
            // copied, and other bytes are written as \xNN.
            for (int i = 5; i < 31; i++) {
                byte b = packet.get(i);
                if (b == 0) {
                    break;
                }
                if (32 <= b && b <= 126) {
                    stringBuilder.append((char) b);
                } else {
                    stringBuilder.append("\\x").append(String.format("%02X", b));
                }
            }
            log.debug(stringBuilder.toString());
            // A text packet yields an empty frame instead of lead values.
            return new Double[0];
        }

        final double scale = getScale(packetType);

        final double I = getValueFromIndex(packet, 7) / scale;
        final double II = getValueFromIndex(packet, 10) / scale;
        final double III = II - I;
        final double aVR = -(I + II) / 2;
        final double aVL = I - (II / 2);
        final double aVF = II - (I / 2);

        final double V1 = getValueFromIndex(packet, 13) / scale;
        final double V2 = getValueFromIndex(packet, 16) / scale;
        final double V3 = getValueFromIndex(packet, 19) / scale;
        final double V4 = getValueFromIndex(packet, 22) / scale;
        final double V5 = getValueFromIndex(packet, 25) / scale;
        final double V6 = getValueFromIndex(packet, 28) / scale;

        return new Double[]{I, II, III, aVR, aVL, aVF, V1, V2, V3, V4, V5, V6};
    }

    private double getScale(byte packetType) {
        // Dividing by these turns raw counts into output units; for example, a type 1 value of
        // 32767 becomes 32767 / 163.835 = 200.
        switch (packetType) {
            case 0x01: return 163.83499999999998;
            case 0x02: return 41943.035;
            default: return 1;
        }
    }

    // Signed 24-bit big-endian value
    private int getValueFromIndex(List<Byte> packet, int from) {
        final int b0 = packet.get(from) & 0xFF;
        final int b1 = packet.get(from + 1) & 0xFF;
        final int b2 = packet.get(from + 2) & 0xFF;
        int value = b0 << 16 | b1 << 8 | b2;
        // Two's complement: bytes FF FF FF give 16777215, which is at least 8388608 and so becomes
        // -1.
        if (value >= 8388608) {
            value = value - 16777216;
        }
        return value;
    }
}
