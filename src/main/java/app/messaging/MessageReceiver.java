package app.messaging;

public interface MessageReceiver {
    void onMessage(CustomMessage message);
}
