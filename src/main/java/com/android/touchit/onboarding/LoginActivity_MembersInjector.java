/*
 * Fills the three dependency fields of a LoginActivity from Dagger providers. The constructor or
 * create keeps one Provider per field. injectMembers asks each provider for a value and passes it
 * to the matching static inject method, which writes the field directly. The static methods can
 * also be used one at a time.
 */
package com.android.touchit.onboarding;

import com.android.touchit.global.PreferencesManager;
import com.android.touchit.retrofit.Gateway;
import com.android.touchit.retrofit.ServerService;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class LoginActivity_MembersInjector implements MembersInjector<LoginActivity> {
  private final Provider<ServerService> serviceProvider;

  private final Provider<Gateway> gatewayProvider;

  private final Provider<PreferencesManager> preferencesManagerProvider;

  public LoginActivity_MembersInjector(
      Provider<ServerService> serviceProvider,
      Provider<Gateway> gatewayProvider,
      Provider<PreferencesManager> preferencesManagerProvider) {
    this.serviceProvider = serviceProvider;
    this.gatewayProvider = gatewayProvider;
    this.preferencesManagerProvider = preferencesManagerProvider;
  }

  public static MembersInjector<LoginActivity> create(
      Provider<ServerService> serviceProvider,
      Provider<Gateway> gatewayProvider,
      Provider<PreferencesManager> preferencesManagerProvider) {
    return new LoginActivity_MembersInjector(
        serviceProvider, gatewayProvider, preferencesManagerProvider);
  }

  /**
   * The order is fixed: service, gateway, preferencesManager. get() runs again on each injection
   * and nothing is kept here, so sharing depends on provider scoping.
   */
  @Override
  public void injectMembers(LoginActivity instance) {
    injectService(instance, serviceProvider.get());
    injectGateway(instance, gatewayProvider.get());
    injectPreferencesManager(instance, preferencesManagerProvider.get());
  }

  /**
   * Stores the argument with no null check.
   */
  public static void injectService(LoginActivity instance, ServerService service) {
    instance.service = service;
  }

  public static void injectGateway(LoginActivity instance, Gateway gateway) {
    instance.gateway = gateway;
  }

  public static void injectPreferencesManager(
      LoginActivity instance, PreferencesManager preferencesManager) {
    instance.preferencesManager = preferencesManager;
  }
}
