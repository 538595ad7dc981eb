package com.telsavia.droidcam;

import java.util.Map;
import java.util.concurrent.Executor;

/** An AdRequest together with its headers and the executor to use for it. */
@Deprecated
public final class AdRequestHolder {
  public final AdRequest request;
  /** The value returned by {@link AdRequest#getHeaders()} when this holder was created. */
  public final Map<String, String> headers;

  public final Executor executor;

  /**
   * The headers are read once here, so later changes to the request's headers are not seen through
   * this holder.
   */
  public AdRequestHolder(AdRequest request, Executor executor) {
    this.request = request;
    this.headers = request.getHeaders();
    this.executor = executor;
  }

  /**
   * RequestTask.init runs before the task is returned, so callers receive an initialised task.
   */
  public final RequestTask newTask() {
    RequestTask task = new RequestTask(this);
    RequestTask.init(task);
    return task;
  }

  public static Map getHeaders(AdRequestHolder holder) {
    return holder.headers;
  }

  public static Executor getExecutor(AdRequestHolder holder) {
    return holder.executor;
  }

  public static AdRequest getRequest(AdRequestHolder holder) {
    return holder.request;
  }
}
