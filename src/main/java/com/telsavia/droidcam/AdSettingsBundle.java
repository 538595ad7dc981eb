/*
 * Holds eight immutable ad playback settings and copies them into an Android Bundle under fixed
 * keys when writeToBundle is called.
 */
package com.telsavia.droidcam;

import android.os.Bundle;

/** Ad playback settings written into a Bundle. */
public final class AdSettingsBundle implements BundleWriter {
  public final int adMode;

  public final boolean mediaAutoplay;

  public final boolean soundPlayback;

  public final int maxVolume;

  public final int repeatMode;

  public final int repeatInterval;

  public final float appVolume;

  public final boolean appMuted;

  public AdSettingsBundle(
      int adMode,
      boolean mediaAutoPlay,
      boolean soundPlayback,
      int maxVolume,
      int repeatMode,
      int repeatInterval,
      float appVolume,
      boolean appMuted ) {
    this.adMode = adMode;
    this.mediaAutoplay = mediaAutoPlay;
    this.soundPlayback = soundPlayback;
    this.maxVolume = maxVolume;
    this.repeatMode = repeatMode;
    this.repeatInterval = repeatInterval;
    this.appVolume = appVolume;
    this.appMuted = appMuted;
  }

  @Override
  public final void writeToBundle(Object bundle) {
    // The BundleWriter contract types the argument as Object. Any non-Bundle argument throws
    // ClassCastException here.
    Bundle bndl = (Bundle) bundle;
    bndl.putInt("am", adMode);
    bndl.putBoolean("ma", mediaAutoplay);
    bndl.putBoolean("sp", soundPlayback);
    bndl.putInt("muv", maxVolume);
    bndl.putInt("rm", repeatMode);
    bndl.putInt("riv", repeatInterval);
    // These two entries use long descriptive keys instead of the short ones above. Readers must
    // look them up by these exact strings.
    bndl.putFloat("android_app_volume", appVolume);
    bndl.putBoolean("android_app_muted", appMuted);
  }
}
