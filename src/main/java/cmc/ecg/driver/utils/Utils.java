/*
 * Static helpers that build and search byte lists, derive 12 leads, round values, test TCP
 * reachability and delete old files from a folder.
 */
package cmc.ecg.driver.utils;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Utils {

    private static final Logger log = LoggerFactory.getLogger(Utils.class);

    /**
     * Appends each byte in array order; the list must accept additions.
     */
    public static void concat(List<Byte> list, byte[] arr) {
        for (byte b : arr) {
            list.add(b);
        }
    }

    /**
     * A from past the end becomes 0, and a to that is zero or less, or past the end, becomes the
     * size. For a 10-element list, slice(list, 12, 0) gives elements 0 to 9. The result is a
     * subList view backed by the list.
     */
    public static List<Byte> slice(List<Byte> list, int from, int to) {
        if (from > list.size()) {
            from = 0;
        }
        if (to <= 0 || to > list.size()) {
            to = list.size();
        }
        return list.subList(from, to);
    }

    public static String byteListToString(List<Byte> byteList, Charset charset) {
        if (byteList == null) {
            return "";
        }
        byte[] array = new byte[byteList.size()];
        int i = 0;
        for (Byte b : byteList) {
            array[i++] = b;
        }
        return new String(array, charset);
    }

    /**
     * Returns the first index where a byte and the next both have the top bit set; [5, -1, -2]
     * gives 1.
     */
    public static int indexOfTwoNegativeBytes(List<Byte> bytes) {
        if (bytes == null || bytes.size() < 2) {
            return -1;
        }
        for (int i = 0; i < bytes.size() - 1; i++) {
            byte b1 = bytes.get(i);
            byte b2 = bytes.get(i + 1);
            if (b1 < 0 && b2 < 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Derives the 12 leads from the eight channels I, II, V1..V6 (in mV), in the order every
     * converter returns them.
     */
    public static Double[] twelveLeads(double[] channels) {
        final double I = channels[0];
        final double II = channels[1];
        // For I = 1 and II = 2 this gives III = 1, aVR = -1.5, aVL = 0 and aVF = 1.5; channels
        // needs at least eight entries.
        return new Double[]{I, II, II - I, -(I + II) / 2, I - II / 2, II - I / 2,
                channels[2], channels[3], channels[4], channels[5], channels[6], channels[7]};
    }

    /**
     * Rounds to three decimals, half up; 1.23456 becomes 1234.56, which rounds to 1235 and gives
     * 1.235.
     */
    public static double round3(double v) {
        return Math.round(v * 1000.0) / 1000.0;
    }

    /**
     * Returns true only if a TCP connection opens within the timeout in milliseconds. Any
     * IOException gives false, and try-with-resources closes the socket in both cases.
     */
    public static boolean pingHost(String host, int port, int timeout) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), timeout);
            log.trace("Host {} was pinged successfully", host);
            return true;
        } catch (IOException e) {
            log.trace("Host {} could not be pinged", host);
            return false;
        }
    }

     /**
      * Only plain files in the folder are checked, not subfolders. If listFiles returns null,
      * requireNonNull throws a NullPointerException.
      */
     public static void checkOldLogs(final String folderStr) {
        File folder = new File(folderStr);
        for (final File fileEntry : Objects.requireNonNull(folder.listFiles())) {
            if (!fileEntry.isDirectory()) {
                removeOldLogs(fileEntry);
            }
        }
    }

    /**
     * Deletes a file more than 14 whole days past its creation time. toDays truncates, so a file
     * 14 days and 23 hours old is kept. A future creation time gives a negative age, so that file
     * is kept too.
     */
    public static void removeOldLogs(File logFile) {
        try {
            BasicFileAttributes attr = Files.readAttributes(logFile.toPath(), BasicFileAttributes.class);
            Clock clock = Clock.systemUTC();
            Instant fileInstant = attr.creationTime().toInstant();
            Instant now = clock.instant();
            Duration difference = Duration.between(fileInstant, now);
            long days = difference.toDays();
            if (days > 14) {
                logFile.delete();
            }
        } catch (IOException e) {
            log.trace("Can not delete file");
        }
    }
}
