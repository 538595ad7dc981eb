/*
 * Builds AdLoader instances on demand. The six providers are only stored at construction, and
 * nothing is resolved until get() runs. Each get() call draws one value from every provider and
 * passes them to a brand-new AdLoader.
 */
package com.telsavia.droidcam;

import android.content.Context;

import java.util.concurrent.Executor;

public final class AdLoaderFactory implements ObjectSupplier {
  public final Provider<Context> contextProvider;
  public final Provider<Executor> executorProvider;
  public final Provider<ConfigHolder> configProvider;
  public final Provider<AdapterMap<AdapterKey, AdapterValue>> adapterMapProvider;
  public final Provider<Scheduler> schedulerProvider;
  public final Provider<MetadataHolder> metadataProvider;

  public AdLoaderFactory(Provider<Context> context,
      Provider<Executor> executor,
      Provider<ConfigHolder> config,
      Provider<AdapterMap<AdapterKey, AdapterValue>> adapterMap,
      Provider<Scheduler> scheduler,
      Provider<MetadataHolder> metadata) {
    this.contextProvider = context;
    this.executorProvider = executor;
    this.configProvider = config;
    this.adapterMapProvider = adapterMap;
    this.schedulerProvider = scheduler;
    this.metadataProvider = metadata;
  }

  @Override
  public final Object get() {
    // Providers are queried in constructor order. An exception from any of them leaves get()
    // before a loader is built.
    return new AdLoader(contextProvider.get(),
        executorProvider.get(),
        configProvider.get(),
        adapterMapProvider.get(),
        schedulerProvider.get(),
        metadataProvider.get());
  }
}
