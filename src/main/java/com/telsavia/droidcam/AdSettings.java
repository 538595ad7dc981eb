package com.telsavia.droidcam;

public class AdSettings {
    public boolean enabled;
    /** The entry handed to the displayer when an ad loads; empty for none. */
    public String entry = "";
}
