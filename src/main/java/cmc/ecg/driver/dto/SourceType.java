package cmc.ecg.driver.dto;

/**
 * Source types in the order the driver builds them; a recorded signal takes its rate from the
 * file, so its own rate is 0.
 */
public enum SourceType {
    ek12t(500),
    ek12t_mock(500),
    ek12t_file(500),
    bionet(500),
    pe1201a(500),
    btl(500),
    axion(500),
    fastecg(500),
    fastecg_amp(500),
    miniecg(500),
    sapa(500),
    ucard(500),
    recorded_signal(0);

    /**
     * Jackson reads and writes these constants by name, so renaming one breaks saved config files.
     */
    private final int fs;

    SourceType(int fs) {
        this.fs = fs;
    }

    public int getFs() {
        return fs;
    }
}
