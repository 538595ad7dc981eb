/*
 * Forwards ad callbacks to the displayer: a load displays the configured entry when settings are
 * enabled, an open triggers a plain display, and close or leave events are ignored.
 */
package com.telsavia.droidcam;

import android.content.Context;

import java.util.ArrayList;

public final class AdLoadedListener implements AdEventListener, AdLoadCallback {
    /**
     * Stored context, used by onAdLoaded because that callback receives none.
     */
    public final Context context;
    public final AdController controller;
    public final AdDisplayer displayer;

    public AdLoadedListener(Context context, AdController controller, AdDisplayer displayer) {
        this.context = context;
        this.controller = controller;
        this.displayer = displayer;
    }

    @Override
    public final void onAdLeftApplication(Context context) {
    }

    @Override
    public final void onAdClosed(Context context) {
    }

    @Override
    public final void onAdLoaded() {
        AdSettings settings = controller.settings;
        // Null or disabled settings skip the display entirely.
        if (settings != null && settings.enabled) {
            // Only pass the configured entry along when it is set
            ArrayList<String> urls = new ArrayList<>();
            if (!controller.settings.entry.isEmpty()) {
                urls.add(controller.settings.entry);
            }
            // An empty entry still reaches display, with an empty list.
            displayer.display(context, urls);
        }
    }

    @Override
    public final void onAdOpened(Context context) {
        displayer.display();
    }
}
