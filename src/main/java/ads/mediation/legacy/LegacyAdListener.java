/*
 * Deprecated interface with no methods, so implementing it obliges nothing.
 */
package ads.mediation.legacy;

@Deprecated
public interface LegacyAdListener {
}
