/*
 * Holds the driver's one active source connection and the settings it was built from, and turns a
 * ConnectionDTO into a concrete Connection for the chosen device type. The REST controller and the
 * scheduler share this state: the controller replaces the settings and closes the old connection.
 * The scheduler later calls connect, which closes any existing connection, builds a new one and
 * starts it pushing data through the push service. The reconnect flag gates the scheduler, and the
 * synchronized methods keep connect, disconnect and reconnect from interleaving. Read-only methods
 * report sampling rate, status and the devices reachable right now.
 */
package cmc.ecg.driver;

import cmc.ecg.driver.device.ComPortsService;
import cmc.ecg.driver.device.Connection;
import cmc.ecg.driver.dto.ConnectionDTO;
import cmc.ecg.driver.dto.MetaInfo;
import cmc.ecg.driver.dto.SignalDTO;
import cmc.ecg.driver.dto.SourceType;
import cmc.ecg.driver.source.axion.AxionConnection;
import cmc.ecg.driver.source.bionet.BionetConnection;
import cmc.ecg.driver.source.btl.BTLConnection;
import cmc.ecg.driver.source.ek12t.EK12TConnection;
import cmc.ecg.driver.source.ek12t.EK12TFileConnection;
import cmc.ecg.driver.source.fastecg.FastecgConnection;
import cmc.ecg.driver.source.json.JsonFileConnection;
import cmc.ecg.driver.source.miniecg.MiniecgConnection;
import cmc.ecg.driver.source.pe1201a.PE1201AConnection;
import cmc.ecg.driver.source.sapa.SapaConnection;
import cmc.ecg.driver.source.ucard.UcardConnection;
import cmc.ecg.driver.utils.Utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.stereotype.Service;

@Service
public class DriverService {
    private static final Logger log = LoggerFactory.getLogger(DriverService.class);

    @Autowired
    private DriverPushService pushService;

    @Autowired
    private DriverPushService secPushService;

    @Autowired
    private ConfigService configService;

    @Autowired
    private ComPortsService comPortsService;

    @Autowired
    private ResourcePatternResolver resourcePatternResolver;

    /**
     * This directory is handed to Utils.checkOldLogs at startup and defaults to logs when the
     * property is unset.
     */
    @Value("${logging.file.path:logs}")
    private String logsDirectory;

    /**
     * Empty, with no source type, when the config holds no last active connection; null only when
     * init failed and only logged.
     */
    private ConnectionDTO connectionDTO;
    private Connection connection;
    /**
     * Volatile because the scheduler thread reads it while request threads change it. It starts
     * true, so auto-connection runs from startup.
     */
    private volatile boolean reconnect = true;

    /**
     * Holds the sampling rate of the last recorded signal; it is set when such a connection is
     * created and reported by getFs for that source type.
     */
    private int jsonFileFs = 0;

    @PostConstruct
    public void init() {
        try {
            Utils.checkOldLogs(logsDirectory);
            // createDirectory makes only the last path element, so the parent of the output
            // directory must already exist.
            if (!Files.exists(Paths.get(configService.getSignalsOutputDirectory()))) {
                Files.createDirectory(Paths.get(configService.getSignalsOutputDirectory()));
            }
            log.info("Running version {}", getClass().getPackage().getImplementationVersion());
            this.connectionDTO = configService.getLastActiveConnection();
            log.info("Configured connection: {}", connectionDTO);
        } catch (Exception e) {
            log.warn("Exception in init block", e);
        }
    }

    public boolean getReconnect() {
        return reconnect;
    }

    public ConnectionDTO getConnectionDTO() {
        // With no connection ever configured this is the empty connection from the config; null
        // only when init failed, until a connection is chosen.
        if (connectionDTO == null) {
            return null;
        }
        // Status is recomputed on every read from whether the live connection is receiving data,
        // so it is false whenever no connection exists.
        connectionDTO.setStatus(connection != null && connection.isReceivingData());
        return configService.setLastInput(connectionDTO);
    }

    public void setConnectionDTO(ConnectionDTO newConnection) {
        log.info("New configured connection: {}", newConnection);
        this.connectionDTO = newConnection;
    }

    public List<SignalDTO> getSignals() throws IOException {
        // Builds a single entry, typed ek12t, whose files are the names found in the signals input
        // directory, sorted by name; these are the names requireListedSignal accepts.
        SignalDTO signalDTO = new SignalDTO();
        signalDTO.setSourceType(SourceType.ek12t);
        Resource[] resources = resourcePatternResolver.getResources(configService.getSignalsInputDirectory() + "/*");
        signalDTO.setFiles(Arrays.stream(resources).map(Resource::getFilename).sorted().collect(Collectors.toList()));
        return Collections.singletonList(signalDTO);
    }

    public List<ConnectionDTO> getAvailableDevices() {
        List<ConnectionDTO> result = new ArrayList<>();
        final List<String> availablePorts = comPortsService.getAllPorts();
        log.trace("Available ports: {}", Arrays.toString(availablePorts.toArray()));
        for (ConnectionDTO connectionDto : configService.getSavedConnections()) {
            final SourceType sourceType = connectionDto.getSourceType();
            // Serial device types are listed only when their saved port is among the ports
            // detected now, and bionet entries only when their host answers a TCP ping with a 500
            // timeout. Other source types are never listed.
            if (Arrays.asList(SourceType.ek12t, SourceType.pe1201a, SourceType.btl, SourceType.axion, SourceType.fastecg,
                    SourceType.fastecg_amp, SourceType.miniecg, SourceType.ucard)
                    .contains(sourceType)) {
                if (availablePorts.contains(connectionDto.getPort())) {
                    log.trace("Adding connection with port {}", connectionDto.getPort());
                    result.add(connectionDto);
                }
            } else if (sourceType == SourceType.bionet &&
                    Utils.pingHost(connectionDto.getHost(), connectionDto.getTcpPort(), 500)) {
                log.trace("Adding connection with host {}, TCP port {}", connectionDto.getHost(), connectionDto.getTcpPort());
                result.add(connectionDto);
            }
        }
        return result;
    }

    public synchronized void connect(ConnectionDTO newConnection) {
        // connectionDTO is replaced even when creation fails, so status and fs reflect the
        // requested source rather than the previous one.
        this.connection = getConnection(newConnection, connection);
        this.connectionDTO = newConnection;
        // If creation failed there is no connection, and the scheduler tries again on its next
        // tick.
        if (this.connection != null) {
            this.connection.connect(pushService);
        }
    }

    private Connection getConnection(ConnectionDTO newConnection, Connection currentConnection) {
        log.trace("Connecting to: {}", newConnection);
        // The old connection is closed before the new one is built, so the two are never open at
        // once; after a failure none remains.
        if (currentConnection != null) {
            currentConnection.disconnect();
        }
        try {
            currentConnection = createConnection(newConnection);
        } catch (Exception e) {
            log.warn("Cannot connect to source {}", newConnection.getSource(), e);
            currentConnection = null;
        }
        return currentConnection;
    }

    public Integer getFs() {
        // Returns 0 when nothing is configured. A recorded signal whose JSON gave fs 500 reports
        // 500, while every other type reports the fixed rate of its SourceType.
        if (connectionDTO != null && connectionDTO.getSourceType() != null) {
            if (connectionDTO.getSourceType() == SourceType.recorded_signal) {
                return jsonFileFs;
            }
            return connectionDTO.getSourceType().getFs();
        }
        return 0;
    }

    public MetaInfo getInfo() {
        // Returns null only when no connection settings exist, which after startup happens only
        // when init failed.
        if (connectionDTO == null) {
            return null;
        }
        MetaInfo metaInfo = new MetaInfo();
        metaInfo.setSource(connectionDTO.getSourceType());
        metaInfo.setFs(getFs());
        metaInfo.setVersion(getClass().getPackage().getImplementationVersion());
        metaInfo.setStatus(connection != null && connection.isReceivingData());
        return metaInfo;
    }

    public synchronized void disconnect() {
        // Closes the connection but keeps the object, so isConnectionAlive then depends on that
        // connection's own state.
        if (connection != null) {
            connection.disconnect();
        }
    }

    public synchronized void reconnect() {
        // Applies only to BTL: dropping the connection makes isConnectionAlive false, so the
        // scheduler builds a fresh BTLConnection on its next tick. For other sources this does
        // nothing.
        if (connectionDTO != null && connectionDTO.getSourceType() == SourceType.btl && connection != null) {
            connection.disconnect();
            this.connection = null;
        }
    }

    private Connection createConnection(ConnectionDTO dto) throws IOException {
        switch (dto.getSourceType()) {
            case ek12t:
                return new EK12TConnection(dto.getPort(), dto.getSendSignal());
            // The mock replays the default signal, while ek12t_file replays the named file from
            // the input directory after checking it is listed.
            case ek12t_mock:
                return new EK12TFileConnection(
                        resourcePatternResolver.getResource(configService.getInputSignal(configService.getDefaultSignal()))
                                .getInputStream(), dto.getSendSignal());
            case ek12t_file:
                return new EK12TFileConnection(
                        resourcePatternResolver.getResource(configService.getInputSignal(requireListedSignal(dto.getSource())))
                                .getInputStream(), dto.getSendSignal());
            case bionet:
                return new BionetConnection(dto.getHost(), dto.getTcpPort(), dto.getUdpPort());
            case pe1201a:
                return new PE1201AConnection(dto.getPort(), dto.getSendSignal());
            case btl:
                // BTL is the only serial type that also receives the key from the settings.
                return new BTLConnection(dto.getPort(), dto.getSendSignal(), dto.getKey());
            case axion:
                return new AxionConnection(dto.getPort(), dto.getSendSignal());
            case fastecg:
                // Both FastECG types share one class; the boolean marks the amp variant.
                return new FastecgConnection(dto.getPort(), dto.getSendSignal(), false);
            case fastecg_amp:
                return new FastecgConnection(dto.getPort(), dto.getSendSignal(), true);
            case miniecg:
                return new MiniecgConnection(dto.getPort(), dto.getSendSignal());
            case sapa:
                return new SapaConnection();
            case ucard:
                return new UcardConnection(dto.getPort(), dto.getSendSignal());
            case recorded_signal:
                // For a recorded signal the source field holds Base64 text that decodes to the
                // JSON given to JsonFileConnection; its fs is kept for getFs.
                byte[] bytes = Base64.getDecoder().decode(dto.getSource().getBytes());
                final JsonFileConnection jsonFileConnection = new JsonFileConnection(new String(bytes));
                jsonFileFs = jsonFileConnection.getFs();
                return jsonFileConnection;
            default:
                throw new IllegalArgumentException();
        }
    }

    private String requireListedSignal(String name) throws IOException {
        // Accepts only an exact file name from the input directory listing, so unknown names or
        // paths are rejected; a null name never matches and also throws.
        Resource[] resources = resourcePatternResolver.getResources(configService.getSignalsInputDirectory() + "/*");
        for (Resource resource : resources) {
            if (name != null && name.equals(resource.getFilename())) {
                return name;
            }
        }
        throw new IllegalArgumentException("Unknown signal: " + name);
    }

    public boolean isConnectionAlive() {
        // False when no connection has been built or creation failed; this is what makes the
        // scheduler connect.
        return connection != null && connection.isAlive();
    }

    public Boolean toggleState(Boolean state) {
        log.info("Device toggle: {}", state);
        // Turning off clears reconnect before the connection is closed, so the scheduler does not
        // open it again; turning on only allows the scheduler to connect on its next tick. A null
        // state throws a NullPointerException on unboxing.
        reconnect = state;
        if (!state) {
            disconnect();
        }
        return reconnect;
    }
}
