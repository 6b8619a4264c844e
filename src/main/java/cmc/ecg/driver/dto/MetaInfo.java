/*
 * Plain bean that holds a source type, its sampling rate fs, a version string and a status flag.
 * fs is boxed and may be null, while status defaults to false.
 */
package cmc.ecg.driver.dto;

public class MetaInfo {
    private SourceType source;
    private Integer fs;
    private String version;
    private boolean status;

    public SourceType getSource() {
        return source;
    }

    public void setSource(SourceType source) {
        this.source = source;
    }

    public Integer getFs() {
        return fs;
    }

    public void setFs(Integer fs) {
        this.fs = fs;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public boolean getStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }
}
