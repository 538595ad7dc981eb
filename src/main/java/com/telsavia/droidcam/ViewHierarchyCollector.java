/*
 * Asynchronously records the chain of ancestors above a view. It wraps that chain, the context and
 * the request in a ViewHierarchyResult. The walk runs as a task on the TaskExecutor, and
 * requestHolder.adRequest is read only when that task runs.
 */
package com.telsavia.droidcam;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.google.android.gms.internal.ads.zzvt;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;

/** Task that derives the view hierarchy. */
public final class ViewHierarchyCollector implements SignalCollector<ViewHierarchyResult> {
  public final TaskExecutor executor;
  public final RequestHolder requestHolder;
  public final Context context;
  public final View view;

  public ViewHierarchyCollector(
      TaskExecutor executor, Context context, RequestHolder requestHolder, ViewGroup view) {
    this.executor = executor;
    this.context = context;
    this.requestHolder = requestHolder;
    this.view = view;
  }

  @Override
  public final ListenableFuture<ViewHierarchyResult> collectViewHierarchy() {
    return executor.submit(
        () -> {
          final Context context = this.context;
          final zzvt adRequest = requestHolder.adRequest;
          List<Parcelable> viewHierarchy = new ArrayList<>();

          View view = this.view;
          // Each step records the parent's class name and the child's index, starting from the
          // direct parent. The walk ends at a null parent, which is not recorded, or after
          // recording a parent that is not a View. A view with no parent yields an empty list.
          while (view != null) {
            ViewParent current = view.getParent();
            if (current == null) {
              break;
            }

            // -1 is kept when the parent is not a ViewGroup, since no child index can be asked of
            // it.
            int siblingIndex = -1;
            if (current instanceof ViewGroup) {
              siblingIndex = ((ViewGroup) current).indexOfChild(view);
            }

            Bundle nodeBundle = new Bundle();
            nodeBundle.putString("type", current.getClass().getName());
            nodeBundle.putInt("index_of_child", siblingIndex);
            viewHierarchy.add(nodeBundle);

            if (!(current instanceof View)) {
              break;
            }

            view = (View) current;
          }

          return new ViewHierarchyResult(context, adRequest, viewHierarchy);
        });
  }
}
