/*
 * Subscribes at construction, then for each event extracts the type and message and posts a task
 * that delivers them to the receiver found for that type.
 */
package app.messaging;

import org.json.JSONObject;

/**
 * Forwards messages sent under "CustomMessage.controller_send" to the receiver registered for the message type.
 */
public class CustomMessageHandler implements MessageHandler {
    public CustomMessageHandler() {
        // Constructing an instance is what subscribes it.
        MessageBridge.register("CustomMessage.controller_send", this);
    }

    @Override
    public void handle(MessageEvent event) {
        JSONObject eventMessage = event.getData();
        final String type = JsonUtils.getString(eventMessage, "type");
        final String message = JsonUtils.getString(eventMessage, "message");

        ThreadUtils.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // When no receiver is found for the type, the message is dropped; runtime
                    // exceptions from the lookup, the cast or the receiver are ignored.
                    MessageReceiver messageReceiver = (MessageReceiver) MessageBridge.getInstance().getReceivers().get(type);
                    if(messageReceiver != null) {
                        messageReceiver.onMessage(new CustomMessage(type, message));
                    }
                } catch (RuntimeException e) {
                    // ignored
                }
            }
        });
    }
}
