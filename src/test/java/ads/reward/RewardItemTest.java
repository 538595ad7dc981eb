package ads.reward;

import static org.junit.Assert.assertEquals;

import ads.reward.defaults.DefaultRewardItem;
import ads.reward.item.RewardItemImpl;

import com.google.android.gms.ads.rewarded.RewardItem;

import org.junit.Test;

public class RewardItemTest {
    @Test
    public void defaultIsOneUntypedUnitAndTheImplementationKeepsItsValues() {
        RewardItem fallback = new DefaultRewardItem();
        assertEquals("", fallback.getType());
        assertEquals(1, fallback.getAmount());
        RewardItemImpl coins = new RewardItemImpl("coins", 10);
        coins.amount = 25;
        assertEquals("coins", coins.getType());
        assertEquals(25, coins.getAmount());
    }
}
