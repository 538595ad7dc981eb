/*
 * Wraps another AdapterFactory. Capability checks pass straight through to the delegate. Adapters
 * that the delegate creates are converted into this factory's adapter type by a ResultTransform
 * applied to the delegate's future.
 */
package com.telsavia.droidcam;

import com.google.common.util.concurrent.ListenableFuture;

/**
 * An AdapterFactory that wraps a delegate factory and converts the future with a specified {@code
 * ResultTransform}.
 *
 */
public final class AdapterWrapper<DelegateT, AdapterT>
    implements AdapterFactory<AdapterT> {

  public final AdapterFactory<DelegateT> delegate;
  public final ResultTransform<DelegateT, AdapterT> adapterFunction;

  public AdapterWrapper(
      AdapterFactory<DelegateT> delegate,
      ResultTransform<DelegateT, AdapterT> adapterFunction) {
    this.delegate = delegate;
    this.adapterFunction = adapterFunction;
  }

  @Override
  public final boolean canHandle(AdRequestInfo request, AdController controller) {
    return delegate.canHandle(request, controller);
  }

  @Override
  public final ListenableFuture<AdapterT> createAdapter(AdRequestInfo request,
      AdController controller) {
    ListenableFuture<DelegateT> delegateFuture = delegate.createAdapter(request, controller);
    // The delegate is asked for its future first. That future, adapterFunction and
    // DirectExecutor.INSTANCE are then handed to FutureTransforms to derive the returned future.
    return FutureTransforms.transform(delegateFuture, adapterFunction, DirectExecutor.INSTANCE);
  }
}
