package com.telsavia.droidcam;

import android.os.RemoteException;

import com.google.android.gms.ads.reward.AdMetadataListener;

/**
 * Ad metadata listener that forwards {@link
 * AdMetadataListener#onAdMetadataChanged()} to a wrapped {@link AdMetadataCallback}
 * while the hub has a delegate.
 *
 */
public final class MetadataListenerForwarder extends AdMetadataListener {
  public final AdMetadataCallback listener;
  public final AdMetadataHub hub;

  public MetadataListenerForwarder(AdMetadataHub hub, AdMetadataCallback listener) {
    this.hub = hub;
    this.listener = listener;
  }

  /**
   * Forwards the change only while the hub has a delegate. A RemoteException from the wrapped
   * callback is logged rather than thrown on.
   */
  @Override
  public final void onAdMetadataChanged() {
    if (AdMetadataHub.getDelegate(hub) != null) {
      try {
        this.listener.onAdMetadataChanged();
      } catch (RemoteException e) {
        AdsLogger.logException("#007 Could not call remote method.", e);
      }
    }
  }
}
