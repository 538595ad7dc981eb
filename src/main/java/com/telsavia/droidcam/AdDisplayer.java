package com.telsavia.droidcam;

import android.content.Context;

import java.util.List;

/** Shows a loaded ad. */
public interface AdDisplayer {
    void display(Context context, List<String> entries);

    void display();
}
