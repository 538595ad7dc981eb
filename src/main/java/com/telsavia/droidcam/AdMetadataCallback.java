package com.telsavia.droidcam;

public interface AdMetadataCallback {
    void onAdMetadataChanged();
}
