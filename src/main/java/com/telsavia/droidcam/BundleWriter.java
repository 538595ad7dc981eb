package com.telsavia.droidcam;

public interface BundleWriter {
    void writeToBundle(Object bundle);
}
