package com.telsavia.droidcam;

import java.util.Map;

public interface LoadListener {
    void onComplete(Object data, Map headers);
}
