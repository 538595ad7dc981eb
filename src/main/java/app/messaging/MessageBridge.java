package app.messaging;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Routes sent messages to the handler registered under their key, and keeps receivers by type. */
public final class MessageBridge {
    private static final MessageBridge instance = new MessageBridge();

    private final Map<String, MessageHandler> handlers = new ConcurrentHashMap<>();
    private final Map<String, Object> receivers = new ConcurrentHashMap<>();

    public static MessageBridge getInstance() {
        return instance;
    }

    public static void register(String key, MessageHandler handler) {
        instance.handlers.put(key, handler);
    }

    public Map<String, Object> getReceivers() {
        return receivers;
    }

    /** Hands the message to the handler registered under key; false when there is none. */
    public static boolean send(String key, JSONObject data) {
        MessageHandler handler = instance.handlers.get(key);
        if (handler == null) {
            return false;
        }
        handler.handle(new MessageEvent(data));
        return true;
    }
}
