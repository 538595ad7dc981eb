package com.telsavia.droidcam;

import java.util.Map;

/** One run of an ad request with the headers its holder read. */
public final class RequestTask {
    public final AdRequestHolder holder;
    public Map<String, String> headers;

    public RequestTask(AdRequestHolder holder) {
        this.holder = holder;
    }

    public static void init(RequestTask task) {
        task.headers = AdRequestHolder.getHeaders(task.holder);
    }
}
