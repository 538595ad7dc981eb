package com.telsavia.droidcam;

public class EngineRequest {
}
