package cmc.ecg.driver;

import cmc.ecg.driver.dto.ConnectionDTO;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Settings come from application.properties; the saved connections and the last active one are
 * kept in a JSON file, so they survive a restart.
 */
@Service
public class ConfigService {
    private static final Logger log = LoggerFactory.getLogger(ConfigService.class);

    /**
     * One mapper reads and writes Config through its public fields.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Null until config() first loads it. Only the synchronized methods touch it.
     */
    private Config config;

    /**
     * Falls back to classpath:signals when the property is unset. The other three properties have
     * no default, so each must be set.
     */
    @Value("${ecg.signals.input-directory:classpath:signals}")
    private String signalsInputDirectory;

    @Value("${ecg.signals.default}")
    private String defaultSignal;

    @Value("${ecg.signals.output-directory}")
    private String signalsOutputDirectory;

    @Value("${ecg.config.file}")
    private String configFile;

    public String getSignalsInputDirectory() {
        return signalsInputDirectory;
    }

    public String getInputSignal(String name) {
        // No check is done on name. For example, the default directory and "a.dat" give
        // "classpath:signals/a.dat".
        return signalsInputDirectory + "/" + name;
    }

    public String getDefaultSignal() {
        return defaultSignal;
    }

    public String getSignalsOutputDirectory() {
        return signalsOutputDirectory;
    }

    public synchronized List<ConnectionDTO> getSavedConnections() {
        // Returns a copy, so callers cannot change the saved list except through addConnection.
        return new ArrayList<>(config().connections);
    }

    /**
     * A saved connection of the same source type is replaced.
     */
    public synchronized void addConnection(ConnectionDTO connection) {
        // Keeps at most one saved connection per source type. Source types are compared by enum
        // identity, so a null type matches only other null types.
        config().connections.removeIf(saved -> saved.getSourceType() == connection.getSourceType());
        config().connections.add(connection);
        // The file is rewritten on every change. A failed write is only logged, so memory and file
        // may then differ.
        write();
    }

    /**
     * Returns an empty connection, with no source type, when none was saved.
     */
    public synchronized ConnectionDTO getLastActiveConnection() {
        ConnectionDTO lastActive = config().lastActive;
        return lastActive == null ? new ConnectionDTO() : lastActive;
    }

    public synchronized ConnectionDTO setLastInput(ConnectionDTO connection) {
        config().lastActive = connection;
        write();
        return connection;
    }

    /**
     * The file is read once; after that the config in memory is the one that is written.
     */
    private Config config() {
        if (config == null) {
            File file = new File(configFile);
            try {
                // A missing file starts an empty config, and the first write creates the file.
                config = file.exists() ? objectMapper.readValue(file, Config.class) : new Config();
            } catch (IOException e) {
                // The failure leaves config null, so the next call reads the file again.
                throw new IllegalStateException("Cannot read config " + configFile, e);
            }
        }
        return config;
    }

    private void write() {
        try {
            objectMapper.writeValue(new File(configFile), config);
        } catch (IOException e) {
            log.warn("Cannot write config {}", configFile, e);
        }
    }

    private static class Config {
        public List<ConnectionDTO> connections = new ArrayList<>();
        public ConnectionDTO lastActive;
    }
}
