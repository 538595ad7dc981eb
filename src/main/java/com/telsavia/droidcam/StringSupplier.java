/*
 * create() delegates to StringSupplierFactory. get() calls zzr.zzkv(), then logs and returns the
 * string from zzj.zzzr().
 */
package com.telsavia.droidcam;

import com.google.android.gms.ads.internal.util.zzj;
import com.google.android.gms.ads.internal.zzr;

public final class StringSupplier implements ObjectSupplier {
  public static StringSupplier create() {
    return StringSupplierFactory.create();
  }

  @Override
  public final Object get() {
    zzr.zzkv();
    String val = zzj.zzzr();
    DebugLog.log(val);
    return val;
  }
}
