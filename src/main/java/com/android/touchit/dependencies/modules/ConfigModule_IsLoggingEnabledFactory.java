/*
 * Exposes ConfigModule's logging flag as a Factory of Boolean, and asks the module again on every
 * get call.
 */
package com.android.touchit.dependencies.modules;

import dagger.internal.Factory;

public final class ConfigModule_IsLoggingEnabledFactory implements Factory<Boolean> {
  private final ConfigModule module;

  public ConfigModule_IsLoggingEnabledFactory(ConfigModule module) {
    this.module = module;
  }

  @Override
  public Boolean get() {
    // No null check is applied here, unlike the factories that return objects.
    return module.isLoggingEnabled();
  }

  public static Factory<Boolean> create(ConfigModule module) {
    return new ConfigModule_IsLoggingEnabledFactory(module);
  }

  /** Proxies {@link ConfigModule#isLoggingEnabled()}. */
  public static boolean proxyIsLoggingEnabled(ConfigModule instance) {
    return instance.isLoggingEnabled();
  }
}
