package com.telsavia.droidcam;

public interface Provider<T> {
    T get();
}
