/*
 * Builds a Gateway by taking a base OkHttpClient and a Retrofit.Builder from their providers and
 * passing both to NetworkModule.provideGateway. Each get call fetches both dependencies again, so
 * whether the client or builder is shared depends on how those providers are scoped. A null
 * Gateway is rejected with an exception.
 */
package com.android.touchit.dependencies.modules;

import com.android.touchit.retrofit.Gateway;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public final class NetworkModule_ProvideGatewayFactory implements Factory<Gateway> {
  private final NetworkModule module;

  private final Provider<OkHttpClient> baseClientProvider;

  private final Provider<Retrofit.Builder> retrofitBuilderProvider;

  public NetworkModule_ProvideGatewayFactory(
      NetworkModule module,
      Provider<OkHttpClient> baseClientProvider,
      Provider<Retrofit.Builder> retrofitBuilderProvider) {
    this.module = module;
    this.baseClientProvider = baseClientProvider;
    this.retrofitBuilderProvider = retrofitBuilderProvider;
  }

  @Override
  public Gateway get() {
    // Both providers are resolved before provideGateway runs, the client first and then the
    // builder.
    return Preconditions.checkNotNull(
        module.provideGateway(baseClientProvider.get(), retrofitBuilderProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Gateway> create(
      NetworkModule module,
      Provider<OkHttpClient> baseClientProvider,
      Provider<Retrofit.Builder> retrofitBuilderProvider) {
    return new NetworkModule_ProvideGatewayFactory(
        module, baseClientProvider, retrofitBuilderProvider);
  }
}
