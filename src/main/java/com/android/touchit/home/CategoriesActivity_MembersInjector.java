/*
 * Sets the service, gateway, preferencesManager and context fields of a CategoriesActivity from
 * four providers. The activity is built by the system, so these values cannot come in through its
 * constructor. injectMembers pulls one value per provider in a set order and assigns each one
 * directly. The public static inject methods let the same assignments be made separately. The
 * target fields must not be private, because they are written from this class.
 */
package com.android.touchit.home;

import android.content.Context;

import com.android.touchit.global.PreferencesManager;
import com.android.touchit.retrofit.Gateway;
import com.android.touchit.retrofit.ServerService;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class CategoriesActivity_MembersInjector implements MembersInjector<CategoriesActivity> {
  private final Provider<ServerService> serviceProvider;

  private final Provider<Gateway> gatewayProvider;

  private final Provider<PreferencesManager> preferencesManagerProvider;

  private final Provider<Context> contextProvider;

  public CategoriesActivity_MembersInjector(
      Provider<ServerService> serviceProvider,
      Provider<Gateway> gatewayProvider,
      Provider<PreferencesManager> preferencesManagerProvider,
      Provider<Context> contextProvider) {
    this.serviceProvider = serviceProvider;
    this.gatewayProvider = gatewayProvider;
    this.preferencesManagerProvider = preferencesManagerProvider;
    this.contextProvider = contextProvider;
  }

  public static MembersInjector<CategoriesActivity> create(
      Provider<ServerService> serviceProvider,
      Provider<Gateway> gatewayProvider,
      Provider<PreferencesManager> preferencesManagerProvider,
      Provider<Context> contextProvider) {
    return new CategoriesActivity_MembersInjector(
        serviceProvider, gatewayProvider, preferencesManagerProvider, contextProvider);
  }

  @Override
  public void injectMembers(CategoriesActivity instance) {
    // Assignments are unchecked: a null from a provider is stored as null. If a provider throws,
    // the later fields are left unset.
    injectService(instance, serviceProvider.get());
    injectGateway(instance, gatewayProvider.get());
    injectPreferencesManager(instance, preferencesManagerProvider.get());
    injectContext(instance, contextProvider.get());
  }

  public static void injectService(CategoriesActivity instance, ServerService service) {
    instance.service = service;
  }

  public static void injectGateway(CategoriesActivity instance, Gateway gateway) {
    instance.gateway = gateway;
  }

  public static void injectPreferencesManager(
      CategoriesActivity instance, PreferencesManager preferencesManager) {
    instance.preferencesManager = preferencesManager;
  }

  public static void injectContext(CategoriesActivity instance, Context context) {
    instance.context = context;
  }
}
