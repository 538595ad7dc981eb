package com.telsavia.droidcam;

public class AdLoaderArgs {
}
