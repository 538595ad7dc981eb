package app.messaging;

/** Handles the messages sent under the key it is registered with. */
public interface MessageHandler {
    void handle(MessageEvent event);
}
