package cmc.ecg.driver.utils;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilsTest {
    /**
     * Only the keeping side: the file systems here record the real creation time, which a test
     * cannot set 15 days back.
     */
    @Test
    void checkOldLogsKeepsALogCreatedToday(@TempDir Path logs) throws Exception {
        final Path log = Files.createFile(logs.resolve("spring.log"));
        // A log created now is younger than the cut-off, so it must be kept.
        Utils.checkOldLogs(logs.toString());
        assertTrue(Files.exists(log));
    }
}
