// Stand-in for the ads SDK's RewardItem (the SDK is not served by a registry reachable here):
// only the members this project calls.
package com.google.android.gms.ads.rewarded;

/** A reward granted to the user: its type and amount. */
public interface RewardItem {
    String getType();

    int getAmount();
}
