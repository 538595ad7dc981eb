package com.telsavia.droidcam;

public final class StringSupplierFactory {
    public static StringSupplier create() {
        return new StringSupplier();
    }
}
