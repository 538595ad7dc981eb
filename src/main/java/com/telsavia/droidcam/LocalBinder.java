package com.telsavia.droidcam;

import android.os.Binder;

/** Hands a client in this process the running service. */
public class LocalBinder extends Binder {
    private final DroidCamService service;

    public LocalBinder(DroidCamService service) {
        this.service = service;
    }

    public DroidCamService getService() {
        return service;
    }
}
