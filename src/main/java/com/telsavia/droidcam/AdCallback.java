package com.telsavia.droidcam;

import android.os.IBinder;
import android.os.IInterface;

public interface AdCallback extends IInterface {
    abstract class Stub extends BinderStub implements AdCallback {
        public static final String DESCRIPTOR = "com.google.android.gms.ads.internal.client.IAdCallback";

        public Stub() {
            super(DESCRIPTOR);
        }

        /** The callback behind a binder of this process, or null. */
        public static AdCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof AdCallback ? (AdCallback) local : null;
        }
    }
}
