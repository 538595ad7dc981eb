package com.telsavia.droidcam;

public interface AdLoadCallback {
    void onAdLoaded();
}
