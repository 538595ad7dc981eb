package com.telsavia.droidcam;

public interface CustomRenderedAd {
    String getType();

    String getContent();

    void setCallback(AdCallback callback);

    void recordClick();

    void recordImpression();
}
