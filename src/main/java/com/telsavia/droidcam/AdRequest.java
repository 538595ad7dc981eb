package com.telsavia.droidcam;

import java.util.HashMap;
import java.util.Map;

public class AdRequest {
    public final Map<String, String> headers = new HashMap<>();

    /** A copy of the headers as they are now. */
    public Map<String, String> getHeaders() {
        return new HashMap<>(headers);
    }
}
