package com.telsavia.droidcam;

public class TypedValue<T> {
}
