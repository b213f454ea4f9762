/*
 * Supplies the Retrofit.Builder binding by calling NetworkModule.provideRetrofitBuilder on every
 * get(), with no inputs and no caching. Each caller receives whatever builder the module returns,
 * and a null return fails with a NullPointerException.
 */
package com.android.touchit.dependencies.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import retrofit2.Retrofit;

public final class NetworkModule_ProvideRetrofitBuilderFactory implements Factory<Retrofit.Builder> {
  private final NetworkModule module;

  public NetworkModule_ProvideRetrofitBuilderFactory(NetworkModule module) {
    this.module = module;
  }

  @Override
  public Retrofit.Builder get() {
    return Preconditions.checkNotNull(
        module.provideRetrofitBuilder(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Retrofit.Builder> create(NetworkModule module) {
    return new NetworkModule_ProvideRetrofitBuilderFactory(module);
  }
}
