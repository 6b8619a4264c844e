/*
 * Pairs a source type with a list of file names. files stays null until it is set; it does not
 * start as an empty list.
 */
package cmc.ecg.driver.dto;

import java.util.List;

public class SignalDTO {
    private SourceType sourceType;
    private List<String> files;

    public SourceType getSourceType() {
        return sourceType;
    }

    public void setSourceType(SourceType sourceType) {
        this.sourceType = sourceType;
    }

    public List<String> getFiles() {
        return files;
    }

    public void setFiles(List<String> files) {
        this.files = files;
    }
}
