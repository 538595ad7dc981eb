package com.telsavia.droidcam;

public class ConfigHolder {
}
