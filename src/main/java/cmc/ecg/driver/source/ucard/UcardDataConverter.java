/*
 * Splits the shared byte buffer into 22-byte packets and decodes each into 12 leads. hasNext looks
 * for a three-byte start sequence, calls clear(i) on the bytes before it and reports a packet only
 * when all 22 bytes are present. next then reads the packet from index 0. It removes the packet
 * before checking its checksum, so a bad packet is consumed and yields an empty array.
 */
package cmc.ecg.driver.source.ucard;

import cmc.ecg.driver.device.ComPortDataConverter;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UcardDataConverter extends ComPortDataConverter {

    private static final Logger log = LoggerFactory.getLogger(UcardDataConverter.class);
    private static final int PACKET_SIZE = 22;

    public UcardDataConverter(List<Byte> data) {
        super(data);
    }

    @Override
    public boolean hasNext() {
        // Fewer than 22 bytes can never hold a packet, so the scan is skipped and nothing is
        // removed.
        if (buffer.size() < PACKET_SIZE) {
            return false;
        }
        for (int i = 0; i < buffer.size() - 2; i++) {
            // The start is 0x7E, then 0x81 or 0x82 (-127 and -126 as signed bytes), then one of
            // 0x36 to 0x39.
            if (buffer.get(i) == 0x7E && (buffer.get(i + 1) == -127 || buffer.get(i + 1) == -126)
                    && (buffer.get(i + 2) == 0x36 || buffer.get(i + 2) == 0x37 || buffer.get(i + 2) == 0x38 || buffer.get(i + 2) == 0x39)) {
                // A start with too few bytes after it returns false and leaves the buffer as it
                // is, so later data can complete the packet.
                if (buffer.size() - i < PACKET_SIZE) {
                    return false;
                }
                clear(i);
                return true;
            }
        }
        return false;
    }

    @Override
    public Double[] next() {
        List<Byte> packet = new ArrayList<>(buffer.subList(0, PACKET_SIZE));
        clear(PACKET_SIZE);

        byte checksum = 0;
        // The checksum is the sum of bytes 3 to 20 kept to 8 bits; a sum of 300 wraps to 44.
        for (int i = 3; i < 21; i++) {
            checksum += packet.get(i) & 0xff;
        }
        if (packet.get(21) != checksum) {
            log.warn("Invalid checksum");
            return new Double[0];
        }
        double scale = 484;
        // Each value is 12 bits, signed: the sign-extended high byte shifted by 4, ORed with a
        // nibble. Byte 3 = 1 with byte 6 = 0x20 gives 18, or about 0.037 after scaling. Byte 3 =
        // -1 with nibble 0xF gives -1.
        double I = ((packet.get(3) << 4) | (packet.get(6) >> 4 & 0xF)) / scale;
        double II = ((packet.get(4) << 4) | (packet.get(6) & 0xF)) / scale;
        // III is read from the packet, and aVR, aVL and aVF are derived from I, II and III.
        double III = ((packet.get(5) << 4) | (packet.get(7) >> 4 & 0xF)) / scale;
        double aVR = -(I + II) / 2.0;
        double aVL = (I - III) / 2.0;
        double aVF = (II + III) / 2.0;
        double V1 = ((packet.get(9) << 4) | (packet.get(8) >> 4 & 0xF)) / scale;
        double V2 = ((packet.get(10) << 4) | (packet.get(8) & 0xF)) / scale;
        double V3 = ((packet.get(11) << 4) | (packet.get(15) >> 4 & 0xF)) / scale;
        double V4 = ((packet.get(12) << 4) | (packet.get(15) & 0xF)) / scale;
        double V5 = ((packet.get(13) << 4) | (packet.get(16) >> 4 & 0xF)) / scale;
        double V6 = ((packet.get(14) << 4) | (packet.get(16) & 0xF)) / scale;
        return new Double[]{I, II, III, aVR, aVL, aVF, V1, V2, V3, V4, V5, V6};
    }
}
