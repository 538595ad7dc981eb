// Stand-in for the ads SDK's MediationBannerAdapter (the SDK is not served by a registry reachable
// here): the type only, since this project calls none of its members.
package com.google.ads.mediation;

/** A mediation adapter for banner ads, with its additional parameters and server parameters. */
public interface MediationBannerAdapter<ADDITIONAL_PARAMETERS, SERVER_PARAMETERS> {
}
