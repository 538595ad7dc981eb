package com.telsavia.droidcam;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.Executor;

public final class FutureTransforms {
    /** A future of the transform's result, applied on the executor once the input succeeds. */
    public static <InputT, OutputT> ListenableFuture<OutputT> transform(ListenableFuture<InputT> input,
            ResultTransform<? super InputT, ? extends OutputT> transform, Executor executor) {
        return Futures.transform(input, transform::apply, executor);
    }
}
