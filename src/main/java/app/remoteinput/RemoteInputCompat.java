package app.remoteinput;

import android.app.RemoteInput;

/**
 * Analogous to {@link android.app.RemoteInput}
 */
public final class RemoteInputCompat {
  /** The key the user's input is returned under. */
  public final String resultKey;
  public final String label;

  public RemoteInputCompat(String resultKey, String label) {
    this.resultKey = resultKey;
    this.label = label;
  }

  /**
   * Helper method to access {@link android.app.RemoteInput} in the framework.
   */
  public static RemoteInput toRemoteInput(RemoteInputCompat src) {
    return new RemoteInput.Builder(src.resultKey).setLabel(src.getLabel()).build();
  }

  /**
   * Helper method to convert {@link RemoteInputCompat} array to {@link android.app.RemoteInput}
   * array.
   */
  public static RemoteInput[] toRemoteInputs(RemoteInputCompat[] src) {
    // A null array maps to null, and each element maps to the same index, so the result length
    // always equals the input length.
    if (src == null) {
      return null;
    }

    RemoteInput[] dst = new RemoteInput[src.length];

    for (int i = 0, count = src.length; i < count; i++) {
      dst[i] = toRemoteInput(src[i]);
    }

    return dst;
  }

  public String getLabel() {
    return label;
  }
}
