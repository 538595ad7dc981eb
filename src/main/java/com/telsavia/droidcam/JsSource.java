package com.telsavia.droidcam;

public class JsSource {
}
