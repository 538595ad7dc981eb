package com.telsavia.droidcam;

public class AdapterValue {
}
