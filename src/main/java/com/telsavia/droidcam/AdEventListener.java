package com.telsavia.droidcam;

import android.content.Context;

public interface AdEventListener {
    void onAdLeftApplication(Context context);

    void onAdClosed(Context context);

    void onAdOpened(Context context);
}
