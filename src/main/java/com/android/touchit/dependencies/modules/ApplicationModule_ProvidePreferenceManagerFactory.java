/*
 * Supplies the PreferencesManager binding. On each get(), it asks contextProvider for a Context
 * and passes it to ApplicationModule.providePreferenceManager. It throws a NullPointerException
 * with the message below if the module returns null. Nothing is cached here, so every get() makes
 * a fresh module call, and any single-instance guarantee must come from scoping outside this
 * factory.
 */
package com.android.touchit.dependencies.modules;

import android.content.Context;

import com.android.touchit.global.PreferencesManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ApplicationModule_ProvidePreferenceManagerFactory
    implements Factory<PreferencesManager> {
  private final ApplicationModule module;

  private final Provider<Context> contextProvider;

  public ApplicationModule_ProvidePreferenceManagerFactory(
      ApplicationModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public PreferencesManager get() {
    return Preconditions.checkNotNull(
        module.providePreferenceManager(contextProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<PreferencesManager> create(
      ApplicationModule module, Provider<Context> contextProvider) {
    return new ApplicationModule_ProvidePreferenceManagerFactory(module, contextProvider);
  }
}
