/*
 * Reward item built from a type and amount; the public fields can be reassigned later, and the
 * getters return their current values.
 */
package ads.reward.item;

import com.google.android.gms.ads.rewarded.RewardItem;

public class RewardItemImpl implements RewardItem {
    public String type;
    public int amount;

    public RewardItemImpl(String type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public int getAmount() {
        return amount;
    }
}
