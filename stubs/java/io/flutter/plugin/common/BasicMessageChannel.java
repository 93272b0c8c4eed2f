package io.flutter.plugin.common;

/**
 * Stand-in for the Flutter embedding's string message channel (the embedding is not served by
 * Maven Central). Two ends are joined; what one end sends reaches the other end's handler,
 * unchanged.
 */
public class BasicMessageChannel {
    public interface MessageHandler {
        void onMessage(String message);
    }

    private MessageHandler handler;
    private BasicMessageChannel peer;

    public void connect(BasicMessageChannel other) {
        peer = other;
        other.peer = this;
    }

    public void setMessageHandler(MessageHandler handler) {
        this.handler = handler;
    }

    public void send(String message) {
        if (peer != null && peer.handler != null) {
            peer.handler.onMessage(message);
        }
    }
}
