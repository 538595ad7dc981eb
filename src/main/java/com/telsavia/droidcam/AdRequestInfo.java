package com.telsavia.droidcam;

/** The ad request an adapter is asked to serve. */
public class AdRequestInfo {
}
