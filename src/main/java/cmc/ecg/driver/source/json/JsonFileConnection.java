/*
 * Replays a recorded multi-lead signal held as JSON through the same processing path as a live
 * device. The constructor parses the document once into a sampling rate, the ordered lead names
 * and one value list per lead. processOnce then builds one frame per sample index, hands it to the
 * processor and sleeps in 10 ms steps so playback runs near the recorded rate. Playback stops
 * early when the inherited connected flag goes false, and any error ends it with a log entry.
 */
package cmc.ecg.driver.source.json;

import cmc.ecg.driver.device.FileConnection;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.json.JacksonJsonParser;

public class JsonFileConnection extends FileConnection<Double[]> {
    private static final Logger log = LoggerFactory.getLogger(JsonFileConnection.class);

    private static final String NAMES = "names";
    private static final String FS = "fs";

    private final Integer fs;
    private final List<String> names;
    private final List<List<Object>> leads;

    public JsonFileConnection(String json) {
        super(new JsonDataProcessor());
        final JacksonJsonParser parser = new JacksonJsonParser();
        final Map<String, Object> map = parser.parseMap(json);

        this.fs = (Integer) map.get(FS);
        this.names = (List) map.get(NAMES);
        // Lead lists follow the order of the names array, so position i of every frame holds the
        // lead named names[i].
        this.leads = names.stream().map(name -> (List<Object>) map.get(name)).collect(Collectors.toList());
    }

    @Override
    public void processOnce() {
        try {
            long lastTime = System.currentTimeMillis();
            int counter = 0;
            // Number of frames played between pacing checks, each worth about 10 ms; at least one,
            // so a rate below 100 plays one frame every 10 ms.
            final int framesPerTenMillis = Math.max(1, fs / 100);
            // The first lead sets the frame count, and every other lead is read at the same
            // indexes.
            final int size = leads.get(0).size();
            // connected is checked again before each frame, so a disconnect stops playback within
            // one frame.
            for (int point = 0; point < size && connected; point++) {
                final Double[] signal = new Double[names.size()];
                for (int lead = 0; lead < names.size(); lead++) {
                    // Values go through toString and Double.valueOf, so both JSON integers and
                    // decimals parse.
                    signal[lead] = Double.valueOf(leads.get(lead).get(point).toString());
                }
                counter++;
                processor.process(signal);
                // Throttle playback to roughly real time
                if (counter % framesPerTenMillis == 0) {
                    final long currentTime = System.currentTimeMillis();
                    // Each check moves lastTime forward by exactly 10 ms (currentTime + 10 -
                    // currentTime + lastTime), so time lost in a slow batch is made up rather than
                    // slept. With lastTime 0, a check at 4 ms sleeps 6 ms and sets lastTime to 10;
                    // a check at 25 ms sleeps nothing and also sets 10, and later batches skip
                    // sleeping until the schedule catches up with the clock.
                    final long sleepInterval = 10 - currentTime + lastTime;
                    if (sleepInterval > 0) {
                        Thread.sleep(sleepInterval);
                    }
                    lastTime = currentTime + sleepInterval;
                }
            }
        } catch (Exception e) {
            log.error("Error while processing JSON file", e);
        }
    }

    public int getFs() {
        // A missing fs key reads as 0 here.
        return fs == null ? 0 : fs;
    }
}
