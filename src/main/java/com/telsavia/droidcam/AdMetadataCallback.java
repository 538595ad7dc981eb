package com.telsavia.droidcam;

import android.os.RemoteException;

public interface AdMetadataCallback {
    void onAdMetadataChanged() throws RemoteException;
}
