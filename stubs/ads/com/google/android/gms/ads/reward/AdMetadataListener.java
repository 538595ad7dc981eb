// Stand-in for the ads SDK's AdMetadataListener (the SDK is not served by a registry reachable
// here): only the members this project calls.
package com.google.android.gms.ads.reward;

/** Told when an ad's metadata changes. */
public abstract class AdMetadataListener {
    public void onAdMetadataChanged() {
    }
}
