/*
 * Callback that receives a list of strings on success or on failure.
 */
package com.telsavia.droidcam;

import java.util.List;

    public interface ListResultCallback {
        void onListReceived(List<String> list);

        void onListFailed(List<String> list);
}
