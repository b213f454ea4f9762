/*
 * Fills AppDetailsActivity's service, gateway, preferencesManager and context fields after the
 * activity exists. The system creates an activity, so these values cannot come in through its
 * constructor. injectMembers takes a value from each provider in a fixed order (service, gateway,
 * preferences, context) and writes it straight into the field. The static inject methods do the
 * same writes one at a time. The fields must be visible within this package for the direct
 * assignments to compile.
 */
package com.android.touchit.home;

import android.content.Context;

import com.android.touchit.global.PreferencesManager;
import com.android.touchit.retrofit.Gateway;
import com.android.touchit.retrofit.ServerService;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AppDetailsActivity_MembersInjector implements MembersInjector<AppDetailsActivity> {
  private final Provider<ServerService> serviceProvider;

  private final Provider<Gateway> gatewayProvider;

  private final Provider<PreferencesManager> preferencesManagerProvider;

  private final Provider<Context> contextProvider;

  public AppDetailsActivity_MembersInjector(
      Provider<ServerService> serviceProvider,
      Provider<Gateway> gatewayProvider,
      Provider<PreferencesManager> preferencesManagerProvider,
      Provider<Context> contextProvider) {
    this.serviceProvider = serviceProvider;
    this.gatewayProvider = gatewayProvider;
    this.preferencesManagerProvider = preferencesManagerProvider;
    this.contextProvider = contextProvider;
  }

  public static MembersInjector<AppDetailsActivity> create(
      Provider<ServerService> serviceProvider,
      Provider<Gateway> gatewayProvider,
      Provider<PreferencesManager> preferencesManagerProvider,
      Provider<Context> contextProvider) {
    return new AppDetailsActivity_MembersInjector(
        serviceProvider, gatewayProvider, preferencesManagerProvider, contextProvider);
  }

  @Override
  public void injectMembers(AppDetailsActivity instance) {
    // No value is checked for null; whatever a provider returns is assigned, and a provider that
    // throws stops the remaining fields from being set.
    injectService(instance, serviceProvider.get());
    injectGateway(instance, gatewayProvider.get());
    injectPreferencesManager(instance, preferencesManagerProvider.get());
    injectContext(instance, contextProvider.get());
  }

  public static void injectService(AppDetailsActivity instance, ServerService service) {
    instance.service = service;
  }

  public static void injectGateway(AppDetailsActivity instance, Gateway gateway) {
    instance.gateway = gateway;
  }

  public static void injectPreferencesManager(
      AppDetailsActivity instance, PreferencesManager preferencesManager) {
    instance.preferencesManager = preferencesManager;
  }

  public static void injectContext(AppDetailsActivity instance, Context context) {
    instance.context = context;
  }
}
