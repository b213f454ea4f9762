/*
 * Supplies the OkHttpClient binding from NetworkModule.provideBaseOkHttpClient, using a Context
 * pulled from contextProvider at the moment get() runs. Two get() calls mean two module calls,
 * because this factory holds no client itself. A null client from the module makes get() throw
 * with the message below instead of returning.
 */
package com.android.touchit.dependencies.modules;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class NetworkModule_ProvideBaseOkHttpClientFactory implements Factory<OkHttpClient> {
  private final NetworkModule module;

  private final Provider<Context> contextProvider;

  public NetworkModule_ProvideBaseOkHttpClientFactory(
      NetworkModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public OkHttpClient get() {
    return Preconditions.checkNotNull(
        module.provideBaseOkHttpClient(contextProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<OkHttpClient> create(
      NetworkModule module, Provider<Context> contextProvider) {
    return new NetworkModule_ProvideBaseOkHttpClientFactory(module, contextProvider);
  }
}
