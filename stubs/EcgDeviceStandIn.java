/*
 * Stand-in for the ECG devices, which this machine does not have; not part of the driver.
 * It writes a device's frames for a synthetic 12-lead signal at 500 samples a second: every
 * channel is a 1 Hz sine of 1 mV, channel k (I, II, V1..V6) shifted by k * 0.4 rad.
 *
 *   java stubs/EcgDeviceStandIn.java TYPE TARGET [SECONDS]
 *     TYPE: ek12t, pe1201a, miniecg, ucard, axion, fastecg, fastecg_amp or btl
 *     TARGET: the device end of a socat pseudo-terminal pair, or a file
 *   java stubs/EcgDeviceStandIn.java bionet TCP_PORT UDP_PORT
 *     listens on TCP_PORT and, while a client stays connected, sends it UDP datagrams on
 *     127.0.0.1:UDP_PORT, each with 5 samples of the eight channels as 16-bit big-endian counts.
 */

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class EcgDeviceStandIn {
    private static final int FS = 500;
    private static final int SAMPLES_PER_TICK = 5;
    private static final double RESOLUTION = 150.0 / (1 << 16);
    private static final int BASELINE = 256 * 256 * 8;

    private static long sample = 0;
    private static int[] fiducial;
    private static int pe1201aPackets = 0;
    private static int[] pending;

    public static void main(String[] args) throws Exception {
        if (args[0].equals("bionet")) {
            serveBionet(Integer.parseInt(args[1]), Integer.parseInt(args[2]));
            return;
        }
        final long ticks = args.length > 2 ? Long.parseLong(args[2]) * FS / SAMPLES_PER_TICK : Long.MAX_VALUE;
        try (OutputStream out = new FileOutputStream(args[1])) {
            final long start = System.currentTimeMillis();
            for (long tick = 0; tick < ticks; tick++) {
                final ByteArrayOutputStream frames = new ByteArrayOutputStream();
                for (int i = 0; i < SAMPLES_PER_TICK; i++) {
                    frames.write(encode(args[0], nextSample()));
                }
                out.write(frames.toByteArray());
                out.flush();
                final long sleep = start + (tick + 1) * 10 - System.currentTimeMillis();
                if (sleep > 0) {
                    Thread.sleep(sleep);
                }
            }
        }
    }

    /** The counts in µV of I, II, V1..V6 of the next sample. */
    private static int[] nextSample() {
        final double t = (double) sample++ / FS;
        final int[] counts = new int[8];
        for (int k = 0; k < 8; k++) {
            counts[k] = (int) Math.round(1000 * Math.sin(2 * Math.PI * t + k * 0.4));
        }
        return counts;
    }

    private static byte[] encode(String type, int[] c) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        switch (type) {
            case "ek12t":
                out.write(0xFF);
                out.write(0xFF);
                for (int v : c) {
                    out.write((v + 8192) >> 7 & 0x7F);
                    out.write((v + 8192) & 0x7F);
                }
                break;
            case "axion":
                final StringBuilder line = new StringBuilder();
                for (int v : c) {
                    line.append(line.length() == 0 ? "" : " ").append(v);
                }
                out.writeBytes((line + "\n").getBytes(StandardCharsets.US_ASCII));
                break;
            case "fastecg":
            case "fastecg_amp":
                out.write(0x55);
                out.write(0xAA);
                for (int v : c) {
                    final int count = type.equals("fastecg_amp") ? v * 10 : v;
                    out.write(count & 0xFF);
                    out.write(count >> 8 & 0xFF);
                }
                break;
            case "btl":
                out.write(0xB7);
                int checksum = 0;
                for (int v : c) {
                    out.write(v >> 8 & 0xFF);
                    out.write(v & 0xFF);
                    checksum ^= (v >> 8 & 0xFF) ^ (v & 0xFF);
                }
                out.write(checksum);
                break;
            case "miniecg":
                return miniecg(c);
            case "ucard":
                return ucard(c);
            case "pe1201a":
                return pe1201a(c);
            default:
                throw new IllegalArgumentException("Unknown type " + type);
        }
        return out.toByteArray();
    }

    /** 31 data bytes (type 1 at byte 4, eight 24-bit big-endian values from byte 7), then the CRC. */
    private static byte[] miniecg(int[] c) {
        final byte[] packet = new byte[35];
        packet[4] = 1;
        for (int k = 0; k < 8; k++) {
            final int v = (int) Math.round(c[k] / 1000.0 * 163.835);
            packet[7 + 3 * k] = (byte) (v >> 16);
            packet[8 + 3 * k] = (byte) (v >> 8);
            packet[9 + 3 * k] = (byte) v;
        }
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

    /** 0x7E 0x81 0x36, twelve-bit values split into a high byte and a nibble, the sum at byte 21. */
    private static byte[] ucard(int[] c) {
        final byte[] p = new byte[22];
        p[0] = 0x7E;
        p[1] = (byte) 0x81;
        p[2] = 0x36;
        final int[] v = new int[9];
        final int[] leads = {c[0], c[1], c[1] - c[0], c[2], c[3], c[4], c[5], c[6], c[7]};
        for (int k = 0; k < 9; k++) {
            v[k] = (int) Math.round(leads[k] / 1000.0 * 484);
        }
        final int[] high = {3, 4, 5, 9, 10, 11, 12, 13, 14};
        final int[] nibble = {6, 6, 7, 8, 8, 15, 15, 16, 16};
        for (int k = 0; k < 9; k++) {
            p[high[k]] = (byte) (v[k] >> 4);
            final boolean upper = k == 0 || k == 2 || k == 3 || k == 5 || k == 7;
            p[nibble[k]] |= upper ? (v[k] & 0xF) << 4 : v[k] & 0xF;
        }
        int sum = 0;
        for (int i = 3; i < 21; i++) {
            sum += p[i] & 0xFF;
        }
        p[21] = (byte) sum;
        return p;
    }

    /** Two samples a packet: an A4 packet with new fiducials every tenth packet, A3 deltas between. */
    private static byte[] pe1201a(int[] c) {
        final int[] channels = new int[8];
        channels[0] = -c[1];
        channels[1] = c[0] - c[1];
        System.arraycopy(c, 2, channels, 2, 6);
        for (int k = 0; k < 8; k++) {
            channels[k] = (int) Math.round(channels[k] / 1000.0 / RESOLUTION) + BASELINE;
        }
        if (pending == null) {
            pending = channels;
            return new byte[0];
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xAA);
        out.write(0x55);
        if (pe1201aPackets++ % 10 == 0) {
            out.write(0xA4);
            fiducial = pending;
            for (int v : fiducial) {
                out.write(v);
                out.write(v >> 8);
                out.write(v >> 16 & 0xF);
            }
        } else {
            out.write(0xA3);
            for (int k = 0; k < 8; k++) {
                out.write(pending[k] - fiducial[k]);
                out.write(pending[k] - fiducial[k] >> 8);
            }
        }
        for (int k = 0; k < 8; k++) {
            out.write(channels[k] - fiducial[k]);
            out.write(channels[k] - fiducial[k] >> 8);
        }
        pending = null;
        return out.toByteArray();
    }

    private static void serveBionet(int tcpPort, int udpPort) throws Exception {
        try (ServerSocket server = new ServerSocket(tcpPort); DatagramSocket udp = new DatagramSocket()) {
            while (true) {
                try (Socket client = server.accept()) {
                    client.setSoTimeout(1);
                    final InputStream in = client.getInputStream();
                    final long start = System.currentTimeMillis();
                    for (long tick = 0; !clientClosed(in); tick++) {
                        final ByteArrayOutputStream datagram = new ByteArrayOutputStream();
                        for (int i = 0; i < SAMPLES_PER_TICK; i++) {
                            for (int v : nextSample()) {
                                datagram.write(v >> 8);
                                datagram.write(v);
                            }
                        }
                        final byte[] data = datagram.toByteArray();
                        udp.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), udpPort));
                        final long sleep = start + (tick + 1) * 10 - System.currentTimeMillis();
                        if (sleep > 0) {
                            Thread.sleep(sleep);
                        }
                    }
                }
            }
        }
    }

    /** A read that ends the stream means the client closed its connection. */
    private static boolean clientClosed(InputStream in) throws Exception {
        try {
            return in.read() == -1;
        } catch (java.net.SocketTimeoutException e) {
            return false;
        }
    }
}
