// Stand-in for the ads SDK's internal type zzvt (the SDK is not served by a registry reachable
// here): the type only, since this project reads none of its members.
package com.google.android.gms.internal.ads;

public final class zzvt {
}
