package com.telsavia.droidcam;

public class MetadataHolder {
}
