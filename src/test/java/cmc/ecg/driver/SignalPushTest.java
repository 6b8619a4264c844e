/*
 * End-to-end test on a real server at a random port. A STOMP client over SockJS subscribes to the
 * signal destination, a recorded signal is set through PUT /connection, and the samples pushed to
 * the client are checked in order. Through /info it then checks that toggling devices off stops
 * the source and toggling on runs it again. Last, it checks that an unreadable recording leaves
 * nothing running. The waits are fixed sleeps, so they assume the driver reacts within about a
 * second.
 */
package cmc.ecg.driver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cmc.ecg.driver.dto.ConnectionDTO;
import cmc.ecg.driver.dto.MetaInfo;
import cmc.ecg.driver.dto.SourceType;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.messaging.converter.MappingJackson2MessageConverter;
import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;
import org.springframework.web.socket.sockjs.client.SockJsClient;
import org.springframework.web.socket.sockjs.client.WebSocketTransport;

/**
 * The scheduler starts at once and runs every 300 ms, so each 1 s sleep below spans several of its
 * passes.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"ecg.scheduler.fixed-delay=300", "ecg.scheduler.initial-delay=0"})
class SignalPushTest {
    @DynamicPropertySource
    static void emptyConfigFile(DynamicPropertyRegistry registry) throws IOException {
        final Path file = Paths.get("target", "push-config.json");
        Files.deleteIfExists(file);
        registry.add("ecg.config.file", file::toString);
    }

    @LocalServerPort
    private int port;

    @Autowired
    private TestRestTemplate rest;

    @Test
    void pushesARecordedSignalToStompClientsUntilToggledOff() throws Exception {
        // A fresh start with an empty config
        assertNull(rest.getForObject("/connection", ConnectionDTO.class).getSourceType());

        final WebSocketStompClient client = new WebSocketStompClient(
                new SockJsClient(Collections.singletonList(new WebSocketTransport(new StandardWebSocketClient()))));
        // Jackson turns each frame's JSON body into the Double[] that getPayloadType asks for.
        client.setMessageConverter(new MappingJackson2MessageConverter());
        // Connects to the /smartecg SockJS endpoint, and fails if the session is not up within 10
        // seconds.
        final StompSession session = client.connect("http://localhost:" + port + "/smartecg",
                new StompSessionHandlerAdapter() { }).get(10, TimeUnit.SECONDS);
        final BlockingQueue<Double[]> samples = new LinkedBlockingQueue<>();
        session.subscribe(WebSocketConfig.SIGNAL, new StompFrameHandler() {
            @Override
            public Type getPayloadType(StompHeaders headers) {
                return Double[].class;
            }

            @Override
            public void handleFrame(StompHeaders headers, Object payload) {
                samples.add((Double[]) payload);
            }
        });
        // Gives the subscription time to register before the source starts, since the first sample
        // checked must be sample 0.
        Thread.sleep(500);

        // Both leads carry 0, 1, ..., 1999, so sample i arrives as [i, i].
        final String counts = IntStream.range(0, 2000).mapToObj(String::valueOf).collect(Collectors.joining(","));
        final String json = "{\"fs\":250,\"names\":[\"I\",\"II\"],\"I\":[" + counts + "],\"II\":[" + counts + "]}";
        final ConnectionDTO connection = new ConnectionDTO();
        connection.setSourceType(SourceType.recorded_signal);
        // The recording travels inline in source as Base64 of that JSON: fs, the lead order in
        // names, and one array for each named lead.
        connection.setSource(Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8)));
        rest.put("/connection", connection);

        // poll gives null after 5 seconds without a frame, which fails the comparison.
        for (int i = 0; i < 5; i++) {
            assertArrayEquals(new Double[]{(double) i, (double) i}, samples.poll(5, TimeUnit.SECONDS));
        }
        // The sample rate reported is the one in the recording's JSON, not a rate fixed by the
        // source type.
        assertEquals(250, rest.getForObject("/fs", Integer.class));
        assertTrue(rest.getForObject("/info", MetaInfo.class).getStatus());

        // After toggling off, /info must show the source stopped within a second; after toggling
        // on, it must show it running again.
        rest.postForObject("/devices/toggle/false", null, Boolean.class);
        Thread.sleep(1000);
        assertFalse(rest.getForObject("/info", MetaInfo.class).getStatus());
        rest.postForObject("/devices/toggle/true", null, Boolean.class);
        Thread.sleep(1000);
        assertTrue(rest.getForObject("/info", MetaInfo.class).getStatus());

        // A recording that cannot be read leaves nothing playing, not the one before it again
        connection.setSource(Base64.getEncoder().encodeToString("{\"fs\":250}".getBytes(StandardCharsets.UTF_8)));
        // The source type is the same, but the JSON has fs and no leads.
        rest.put("/connection", connection);
        Thread.sleep(1000);
        assertFalse(rest.getForObject("/info", MetaInfo.class).getStatus());
    }
}
