package com.telsavia.droidcam;

/** Turns the result of one step into the input of the next. */
public interface ResultTransform<InputT, OutputT> {
    OutputT apply(InputT input);
}
