/*
 * Binder interface for a remote ad service: loading and showing ads, checking readiness,
 * registering listeners, muting and volume control, adapter details, and app and user identifiers.
 */
package com.telsavia.droidcam;

import android.os.IInterface;

import com.google.android.gms.internal.ads.zzaat;
import com.google.android.gms.internal.ads.zzajm;

import java.util.List;

public interface AdService extends IInterface {

  void loadAd(String s, AdCallback c);

  void stop();

  void show();

  boolean isReady();

  void setAdListener(AdEventListener2 c);

  void setEventListener(AppEventListener a);

  void setMuted(boolean b);

  void setVolume(float b);

  float getVolume();

  void setAppId(String s);

  void setAdInfo(zzaat a);

  List<zzajm> getAdapterInfos();

  String getMediationAdapterClassName();

  void showAd(AdCallback b, String pkg);

  void setUserId(String s);
}
