package ads.reward.defaults;

import com.google.android.gms.ads.rewarded.RewardItem;

/**
 * Reward item with an empty type and an amount of 1.
 */
public class DefaultRewardItem implements RewardItem {
    /**
     * Always returns an empty type with amount 1, so every reward counts as one unit.
     */
    @Override
    public String getType() {
        return "";
    }

    @Override
    public int getAmount() {
        return 1;
    }
}
