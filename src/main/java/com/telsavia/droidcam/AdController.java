package com.telsavia.droidcam;

public class AdController {
    /** Null until settings are known. */
    public AdSettings settings;
}
