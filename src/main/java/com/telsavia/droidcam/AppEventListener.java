package com.telsavia.droidcam;

public interface AppEventListener {
}
