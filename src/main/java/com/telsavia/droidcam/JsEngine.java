package com.telsavia.droidcam;

/** The JS engine: its web view, the loader it runs with, and its state under one lock. */
public class JsEngine {
    /** The web view that runs the engine's sources. */
    public interface WebView {
        void load(JsSource source);
    }

    public final Object lock = new Object();
    public final WebView webView;
    public int state;
    public JsEngineLoader loader;

    public JsEngine(WebView webView) {
        this.webView = webView;
    }

    public static Object getLock(JsEngine engine) {
        return engine.lock;
    }

    public static void setState(JsEngine engine, int state) {
        engine.state = state;
    }

    public static WebView getWebView(JsEngine engine) {
        return engine.webView;
    }

    public static void setLoader(JsEngine engine, JsEngineLoader loader) {
        engine.loader = loader;
    }
}
