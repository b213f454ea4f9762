/*
 * Fills the four dependency fields of a RequestAppActivity, including an Android Context, from
 * Dagger providers. The constructor or create stores one Provider per field. injectMembers pulls a
 * value from each provider and routes it through the matching static inject method, which writes
 * the activity's field directly. Each static method can also be used on its own to set just that
 * field.
 */
package com.android.touchit.home;

import android.content.Context;

import com.android.touchit.global.PreferencesManager;
import com.android.touchit.retrofit.Gateway;
import com.android.touchit.retrofit.ServerService;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class RequestAppActivity_MembersInjector implements MembersInjector<RequestAppActivity> {
  private final Provider<ServerService> serviceProvider;

  private final Provider<Gateway> gatewayProvider;

  private final Provider<PreferencesManager> preferencesManagerProvider;

  private final Provider<Context> contextProvider;

  public RequestAppActivity_MembersInjector(
      Provider<ServerService> serviceProvider,
      Provider<Gateway> gatewayProvider,
      Provider<PreferencesManager> preferencesManagerProvider,
      Provider<Context> contextProvider) {
    this.serviceProvider = serviceProvider;
    this.gatewayProvider = gatewayProvider;
    this.preferencesManagerProvider = preferencesManagerProvider;
    this.contextProvider = contextProvider;
  }

  public static MembersInjector<RequestAppActivity> create(
      Provider<ServerService> serviceProvider,
      Provider<Gateway> gatewayProvider,
      Provider<PreferencesManager> preferencesManagerProvider,
      Provider<Context> contextProvider) {
    return new RequestAppActivity_MembersInjector(
        serviceProvider, gatewayProvider, preferencesManagerProvider, contextProvider);
  }

  /**
   * Order is service, gateway, preferencesManager, then context. Each call runs get() on every
   * provider again and keeps nothing, so sharing of instances across activities comes from each
   * provider's own scoping.
   */
  @Override
  public void injectMembers(RequestAppActivity instance) {
    injectService(instance, serviceProvider.get());
    injectGateway(instance, gatewayProvider.get());
    injectPreferencesManager(instance, preferencesManagerProvider.get());
    injectContext(instance, contextProvider.get());
  }

  public static void injectService(RequestAppActivity instance, ServerService service) {
    instance.service = service;
  }

  public static void injectGateway(RequestAppActivity instance, Gateway gateway) {
    instance.gateway = gateway;
  }

  public static void injectPreferencesManager(
      RequestAppActivity instance, PreferencesManager preferencesManager) {
    instance.preferencesManager = preferencesManager;
  }

  /**
   * Stores whatever the provider gave, with no null check; which Context that is depends on the
   * binding.
   */
  public static void injectContext(RequestAppActivity instance, Context context) {
    instance.context = context;
  }
}
