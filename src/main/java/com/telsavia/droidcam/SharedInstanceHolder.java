/*
 * Exposes a single SharedObject, created at class load, to every caller.
 */
package com.telsavia.droidcam;

public final class SharedInstanceHolder {

  public static final SharedObject instance = new SharedObject();

  public static SharedObject getInstance() {
    return instance;
  }
}
