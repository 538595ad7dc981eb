package com.telsavia.droidcam;

import com.google.android.gms.internal.ads.zzvt;

public class RequestHolder {
    public zzvt adRequest;
}
