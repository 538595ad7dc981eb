package com.telsavia.droidcam;

public interface AdEventListener2 {
}
