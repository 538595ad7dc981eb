package com.telsavia.droidcam;

public interface ObjectSupplier {
    Object get();
}
