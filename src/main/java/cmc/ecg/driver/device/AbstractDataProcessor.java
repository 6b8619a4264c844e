package cmc.ecg.driver.device;

import java9.util.concurrent.SubmissionPublisher;

/**
 * Turns the raw data of a source into 12-lead samples and submits them to its subscribers.
 */
public abstract class AbstractDataProcessor<T> extends SubmissionPublisher<Double[]> {
    /**
     * Called with each read of raw data. It may submit zero or more samples.
     */
    public abstract void process(T data);
}
