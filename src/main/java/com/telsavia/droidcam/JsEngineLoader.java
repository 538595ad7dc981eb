package com.telsavia.droidcam;

/** Loads sources into the JS engine; a state of -1 or 1 refuses a load. */
public interface JsEngineLoader {
    int getState();

    void load(JsSource source);
}
