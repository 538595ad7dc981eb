package app.messaging;

import org.json.JSONObject;

public class MessageEvent {
    private final JSONObject data;

    public MessageEvent(JSONObject data) {
        this.data = data;
    }

    public JSONObject getData() {
        return data;
    }
}
