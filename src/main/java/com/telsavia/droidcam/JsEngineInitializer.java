/*
 * Load callback that runs while holding the engine's lock. It resets the engine state, loads the
 * JS source into the engine's web view and into the loader, then stores the loader on the engine.
 */
package com.telsavia.droidcam;

import com.google.android.gms.ads.internal.util.zzd;

import java.util.Map;

public final class JsEngineInitializer implements LoadListener {
  public final JsEngine jsEngine;
  public final JsEngineLoader loader;
  public final JsSource jsSource;

  public JsEngineInitializer(JsEngine engine, JsEngineLoader loader, JsSource jsSource) {
    this.jsEngine = engine;
    this.loader = loader;
    this.jsSource = jsSource;
  }

  @Override
  public final void onComplete(Object data, Map headers) {
    EngineRequest request = (EngineRequest) data;
    synchronized (JsEngine.getLock(this.jsEngine)) {
      // The load sequence is skipped when the loader's state is -1 or 1.
      if (this.loader.getState() != -1 && this.loader.getState() != 1) {
        JsEngine.setState(this.jsEngine, 0);
        JsEngine.getWebView(this.jsEngine).load(this.jsSource);
        this.loader.load(this.jsSource);
        JsEngine.setLoader(this.jsEngine, this.loader);
        zzd.zzed("Successfully loaded JS Engine.");
      }
    }
  }
}
