/*
 * Fills the four dependency fields of a WishListActivity from Dagger providers: service, gateway,
 * preferences manager and Context. The constructor or create stores one Provider per field.
 * injectMembers takes a value from each provider and passes it to the matching static inject
 * method, which assigns the activity's field directly. A static method can also be called by
 * itself to set only that field.
 */
package com.android.touchit.home;

import android.content.Context;

import com.android.touchit.global.PreferencesManager;
import com.android.touchit.retrofit.Gateway;
import com.android.touchit.retrofit.ServerService;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class WishListActivity_MembersInjector implements MembersInjector<WishListActivity> {
  private final Provider<ServerService> serviceProvider;

  private final Provider<Gateway> gatewayProvider;

  private final Provider<PreferencesManager> preferencesManagerProvider;

  private final Provider<Context> contextProvider;

  public WishListActivity_MembersInjector(
      Provider<ServerService> serviceProvider,
      Provider<Gateway> gatewayProvider,
      Provider<PreferencesManager> preferencesManagerProvider,
      Provider<Context> contextProvider) {
    this.serviceProvider = serviceProvider;
    this.gatewayProvider = gatewayProvider;
    this.preferencesManagerProvider = preferencesManagerProvider;
    this.contextProvider = contextProvider;
  }

  public static MembersInjector<WishListActivity> create(
      Provider<ServerService> serviceProvider,
      Provider<Gateway> gatewayProvider,
      Provider<PreferencesManager> preferencesManagerProvider,
      Provider<Context> contextProvider) {
    return new WishListActivity_MembersInjector(
        serviceProvider, gatewayProvider, preferencesManagerProvider, contextProvider);
  }

  /**
   * Fields are filled in the order service, gateway, preferencesManager, context. Every call
   * invokes get() on all four providers again with no caching, so any shared instance comes from
   * the providers' scoping.
   */
  @Override
  public void injectMembers(WishListActivity instance) {
    injectService(instance, serviceProvider.get());
    injectGateway(instance, gatewayProvider.get());
    injectPreferencesManager(instance, preferencesManagerProvider.get());
    injectContext(instance, contextProvider.get());
  }

  public static void injectService(WishListActivity instance, ServerService service) {
    instance.service = service;
  }

  public static void injectGateway(WishListActivity instance, Gateway gateway) {
    instance.gateway = gateway;
  }

  public static void injectPreferencesManager(
      WishListActivity instance, PreferencesManager preferencesManager) {
    instance.preferencesManager = preferencesManager;
  }

  /**
   * Assigns the provider's value as is; a null is not rejected.
   */
  public static void injectContext(WishListActivity instance, Context context) {
    instance.context = context;
  }
}
