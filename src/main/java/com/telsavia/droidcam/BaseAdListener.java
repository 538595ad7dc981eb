package com.telsavia.droidcam;

public class BaseAdListener {
    public final AdLoaderArgs args;

    public BaseAdListener(AdLoaderArgs args) {
        this.args = args;
    }
}
