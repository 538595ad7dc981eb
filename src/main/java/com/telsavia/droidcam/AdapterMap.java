package com.telsavia.droidcam;

public class AdapterMap<K, V> {
}
