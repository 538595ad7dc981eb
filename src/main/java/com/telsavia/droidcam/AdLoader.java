package com.telsavia.droidcam;

import android.content.Context;

import java.util.concurrent.Executor;

public class AdLoader {
    public final Context context;
    public final Executor executor;
    public final ConfigHolder config;
    public final AdapterMap<AdapterKey, AdapterValue> adapters;
    public final Scheduler scheduler;
    public final MetadataHolder metadata;

    public AdLoader(Context context, Executor executor, ConfigHolder config,
            AdapterMap<AdapterKey, AdapterValue> adapters, Scheduler scheduler, MetadataHolder metadata) {
        this.context = context;
        this.executor = executor;
        this.config = config;
        this.adapters = adapters;
        this.scheduler = scheduler;
        this.metadata = metadata;
    }
}
