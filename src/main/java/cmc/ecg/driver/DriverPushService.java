/*
 * Forwards each 12-lead sample published by a device processor to the WebSocket signal destination
 * as one message per sample. Stream errors and completion are only logged and are never sent to
 * clients.
 */
package cmc.ecg.driver;

import java9.util.concurrent.Flow;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Service;

/**
 * Sends every sample of the connected device to the WebSocket clients subscribed to the signal
 * destination.
 */
@Service
public class DriverPushService implements Flow.Subscriber<Double[]> {
    private static final Logger log = LoggerFactory.getLogger(DriverPushService.class);

    @Autowired
    private SimpMessagingTemplate messagingTemplate;

    @Override
    public void onSubscribe(Flow.Subscription subscription) {
        // Requesting an unbounded count once means demand never runs out, so this subscriber never
        // has to request more.
        subscription.request(Long.MAX_VALUE);
    }

    @Override
    public void onNext(Double[] item) {
        messagingTemplate.convertAndSend(WebSocketConfig.SIGNAL, item);
    }

    @Override
    public void onError(Throwable throwable) {
        log.warn("Signal stream failed", throwable);
    }

    @Override
    public void onComplete() {
        log.info("Signal stream completed");
    }
}
