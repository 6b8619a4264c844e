/*
 * Sets up STOMP messaging over WebSocket. Messages the server sends under the signal prefix go
 * through the in-memory simple broker to subscribers, while client messages under the manage
 * prefix go to application handlers.
 */
package cmc.ecg.driver;

import org.springframework.context.annotation.Configuration;
import org.springframework.messaging.simp.config.MessageBrokerRegistry;
import org.springframework.web.socket.config.annotation.EnableWebSocketMessageBroker;
import org.springframework.web.socket.config.annotation.StompEndpointRegistry;
import org.springframework.web.socket.config.annotation.WebSocketMessageBrokerConfigurer;

@Configuration
@EnableWebSocketMessageBroker
public class WebSocketConfig implements WebSocketMessageBrokerConfigurer {

    public static final String MANAGE = "/manage";
    public static final String SIGNAL = "/signal";

    @Override
    public void configureMessageBroker(MessageBrokerRegistry config) {
        config.enableSimpleBroker(SIGNAL);
        config.setApplicationDestinationPrefixes(MANAGE);
        // Makes publishes reach each client session in the order they were sent.
        config.setPreservePublishOrder(true);
    }

    @Override
    public void registerStompEndpoints(StompEndpointRegistry registry) {
        // Clients connect at /smartecg only from the listed origins, with SockJS as the fallback
        // transport.
        registry.addEndpoint("/smartecg")
                .setAllowedOrigins("http://localhost:5173", "http://localhost:9000",
                        "https://web-test.example", "https://frontend-test.example", "https://web.example")
                .withSockJS();
    }
}
