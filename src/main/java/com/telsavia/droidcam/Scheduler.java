package com.telsavia.droidcam;

public class Scheduler {
}
