package app.remoteinput;

/**
 * Marker interface.
 */
public interface RemoteInputMarker {
}
