package com.telsavia.droidcam;

import com.google.common.util.concurrent.ListenableFuture;

/** Collects one signal for an ad request. */
public interface SignalCollector<T> {
    ListenableFuture<T> collectViewHierarchy();
}
