package com.telsavia.droidcam;

/** Where metadata changes go; forwarding happens only while it has a delegate. */
public class AdMetadataHub {
    public Object delegate;

    public static Object getDelegate(AdMetadataHub hub) {
        return hub.delegate;
    }
}
