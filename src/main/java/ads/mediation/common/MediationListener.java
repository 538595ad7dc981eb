package ads.mediation.common;

/** Told of a mediation adapter's events. */
public interface MediationListener {
}
