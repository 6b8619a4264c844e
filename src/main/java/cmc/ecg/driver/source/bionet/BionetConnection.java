/*
 * Opens a UDP socket and a TCP connection, then reads datagrams on its own thread. A copy of each
 * datagram goes to BionetDataProcessor, which publishes the samples to the subscriber. A read
 * timeout or a socket close ends the thread and closes both sockets, after which isAlive returns
 * false.
 */
package cmc.ecg.driver.source.bionet;

import cmc.ecg.driver.device.RealTimeConnection;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

import java9.util.concurrent.Flow;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The device streams UDP datagrams to udpPort while a TCP connection to host:tcpPort stays open.
 * The reading thread ends when no datagram came for 2 s, so the connection is then no longer
 * alive.
 */
public class BionetConnection extends RealTimeConnection {
    private static final Logger log = LoggerFactory.getLogger(BionetConnection.class);
    private static final int TIMEOUT = 2000;

    private final String host;
    private final int tcpPort;
    private final int udpPort;
    private final BionetDataProcessor processor = new BionetDataProcessor();
    private Socket socket;
    private DatagramSocket datagramSocket;
    private Thread thread;

    public BionetConnection(String host, int tcpPort, int udpPort) {
        this.host = host;
        this.tcpPort = tcpPort;
        this.udpPort = udpPort;
    }

    @Override
    public void connect(Flow.Subscriber<Double[]> subscriber) {
        processor.subscribe(subscriber);
        try {
            // The UDP socket is bound first. If the TCP connect then fails, disconnect closes it
            // so the port is freed for the next attempt.
            datagramSocket = new DatagramSocket(udpPort);
            datagramSocket.setSoTimeout(TIMEOUT);
            socket = new Socket();
            socket.connect(new InetSocketAddress(host, tcpPort), TIMEOUT);
        } catch (IOException e) {
            log.warn("Cannot connect to {}", getInfo(), e);
            disconnect();
            return;
        }
        thread = new Thread(this::receive);
        thread.start();
    }

    private void receive() {
        // One 64 KiB buffer is reused for every datagram, so each payload is copied to its own
        // length before it is processed.
        final byte[] data = new byte[65536];
        try {
            while (true) {
                final DatagramPacket packet = new DatagramPacket(data, data.length);
                // receive throws SocketTimeoutException after 2 s of silence and SocketException
                // once disconnect closes the socket; either one ends the loop.
                datagramSocket.receive(packet);
                registerDataReceived();
                processor.process(Arrays.copyOf(data, packet.getLength()));
            }
        } catch (IOException e) {
            log.info("Stopped reading {}: {}", getInfo(), e.getMessage());
        } finally {
            // Closing here also releases both sockets when the thread ends on its own, not only
            // when disconnect is called from outside.
            disconnect();
        }
    }

    @Override
    public void disconnect() {
        if (datagramSocket != null) {
            datagramSocket.close();
        }
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            log.trace("Cannot close {}", getInfo());
        }
    }

    @Override
    public boolean isAlive() {
        // Only the reading thread counts, so a failed connect, which never starts the thread, is
        // never alive.
        return thread != null && thread.isAlive();
    }

    @Override
    protected String getInfo() {
        return host + ":" + tcpPort;
    }
}
