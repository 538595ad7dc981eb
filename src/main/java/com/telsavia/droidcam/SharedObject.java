package com.telsavia.droidcam;

public class SharedObject {
}
