/*
 * Carries one connection choice between the client and the saved config. ConfigService keeps at
 * most one saved connection per source type and writes these objects to JSON through their getters
 * and setters.
 */
package cmc.ecg.driver.dto;

/**
 * A device connection as the client chooses it and the config saves it. The source carries the
 * signal name or the Base64 recording, and sendSignal is true unless the client says false.
 */
public class ConnectionDTO {
    /**
     * addConnection matches saved entries on this field. It is null in the empty connection that
     * getLastActiveConnection returns when nothing was saved.
     */
    private SourceType sourceType;
    private String source;
    private String port;
    private Boolean portSetByUser;
    /**
     * The field is boxed, so an explicit null from the client replaces the true default instead of
     * being ignored.
     */
    private Boolean sendSignal = true;
    private String host;
    /**
     * The primitive ports read as 0 when the client sends no value.
     */
    private int tcpPort;
    private int udpPort;
    private String key;
    /**
     * The field is boxed, so null means no status was set, unlike MetaInfo's primitive flag.
     */
    private Boolean status;

    public SourceType getSourceType() {
        return sourceType;
    }

    public void setSourceType(SourceType sourceType) {
        this.sourceType = sourceType;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public Boolean getPortSetByUser() {
        return portSetByUser;
    }

    public void setPortSetByUser(Boolean portSetByUser) {
        this.portSetByUser = portSetByUser;
    }

    public Boolean getSendSignal() {
        return sendSignal;
    }

    public void setSendSignal(Boolean sendSignal) {
        this.sendSignal = sendSignal;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getTcpPort() {
        return tcpPort;
    }

    public void setTcpPort(int tcpPort) {
        this.tcpPort = tcpPort;
    }

    public int getUdpPort() {
        return udpPort;
    }

    public void setUdpPort(int udpPort) {
        this.udpPort = udpPort;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Boolean getStatus() {
        return status;
    }

    public void setStatus(Boolean status) {
        this.status = status;
    }

    /**
     * Leaves out source, key, sendSignal and status, so a logged connection shows no Base64
     * recording and no key.
     */
    @Override
    public String toString() {
        return "ConnectionDTO{sourceType=" + sourceType + ", port=" + port + ", portSetByUser=" + portSetByUser
                + ", host=" + host + ", tcpPort=" + tcpPort + ", udpPort=" + udpPort + "}";
    }
}
