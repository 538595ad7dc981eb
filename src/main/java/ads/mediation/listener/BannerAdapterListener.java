/*
 * Deprecated single-method callback receiving a banner adapter with any type arguments and a
 * mediation listener.
 */
package ads.mediation.listener;

import com.google.ads.mediation.MediationBannerAdapter;
import ads.mediation.common.MediationListener;

@Deprecated
public interface BannerAdapterListener {

    void onAdapterEvent(MediationBannerAdapter<?, ?> adapter, MediationListener listener);
}
