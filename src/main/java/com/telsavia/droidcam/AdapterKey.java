package com.telsavia.droidcam;

public class AdapterKey {
}
