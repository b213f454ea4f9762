/*
 * Supplies a ServerService by calling the module's provideServerService on every get. The null
 * check makes a null from the module fail at once with an exception, so it never reaches an
 * injected field.
 */
package com.android.touchit.dependencies.modules;

import com.android.touchit.retrofit.ServerService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ActivityModule_ProvideServerServiceFactory implements Factory<ServerService> {
  private final ActivityModule module;

  public ActivityModule_ProvideServerServiceFactory(ActivityModule module) {
    this.module = module;
  }

  @Override
  public ServerService get() {
    return Preconditions.checkNotNull(
        module.provideServerService(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ServerService> create(ActivityModule module) {
    return new ActivityModule_ProvideServerServiceFactory(module);
  }

  /** Proxies {@link ActivityModule#provideServerService()}. */
  public static ServerService proxyProvideServerService(ActivityModule instance) {
    // Skips the null check that get applies, so a null from the module is returned as is.
    return instance.provideServerService();
  }
}
