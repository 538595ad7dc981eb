package com.telsavia.droidcam;

public final class AdapterErrorHandler implements ResultTransform<Throwable, Void> {
  public final String adapterName;

  public AdapterErrorHandler(String adapterName) {
    this.adapterName = adapterName;
  }

  /**
   * Logs the failure and returns null. The throwable itself is not logged, and a null adapterName
   * shows up as the text "null".
   */
  @Override
  public final Void apply(Throwable throwable) {
    String valueOf = String.valueOf(this.adapterName);
    AdsLogger.logError(valueOf.length() != 0 ? "Error calling adapter: ".concat(valueOf) : new String("Error calling adapter: "));
    return null;
  }
}
