package com.telsavia.droidcam;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

/** Runs tasks on an executor and hands back their results as futures. */
public final class TaskExecutor {
    public final ListeningExecutorService executor;

    public TaskExecutor(ExecutorService executor) {
        this.executor = MoreExecutors.listeningDecorator(executor);
    }

    public <T> ListenableFuture<T> submit(Callable<T> task) {
        return executor.submit(task);
    }
}
