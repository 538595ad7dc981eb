/*
 * Failure handler that logs the name of the adapter that failed and returns null. The throwable is
 * neither logged nor rethrown.
 */
package com.telsavia.droidcam;

public final class AdapterErrorHandler implements ResultTransform<Throwable, Void> {
  public final String adapterName;

  public AdapterErrorHandler(String adapterName) {
    this.adapterName = adapterName;
  }

  @Override
  public final Void apply(Throwable throwable) {
    AdsLogger.logError("Error calling adapter: " + adapterName);
    return null;
  }
}
