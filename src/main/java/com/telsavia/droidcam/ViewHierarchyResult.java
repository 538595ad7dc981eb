package com.telsavia.droidcam;

import android.content.Context;
import android.os.Parcelable;

import com.google.android.gms.internal.ads.zzvt;

import java.util.List;

public final class ViewHierarchyResult {
    public final Context context;
    public final zzvt adRequest;
    /** One entry per ancestor, from the view's parent up to the root. */
    public final List<Parcelable> viewHierarchy;

    public ViewHierarchyResult(Context context, zzvt adRequest, List<Parcelable> viewHierarchy) {
        this.context = context;
        this.adRequest = adRequest;
        this.viewHierarchy = viewHierarchy;
    }
}
