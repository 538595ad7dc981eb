/*
 * Adds no behavior; constructing it just hands the arguments to BaseAdListener.
 */
package com.telsavia.droidcam;

public final class SimpleAdListener extends BaseAdListener {
    public SimpleAdListener(AdLoaderArgs args) {
        super(args);
    }
}
