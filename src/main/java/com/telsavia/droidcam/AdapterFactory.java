package com.telsavia.droidcam;

import com.google.common.util.concurrent.ListenableFuture;

/** Makes the adapter that serves an ad request. */
public interface AdapterFactory<AdapterT> {
    boolean canHandle(AdRequestInfo request, AdController controller);

    ListenableFuture<AdapterT> createAdapter(AdRequestInfo request, AdController controller);
}
