/*
 * Builds the app's dependency graph from its modules and fills activity fields from it. Builder
 * collects the modules and build() checks them. initialize() links the providers: the Context
 * feeds the OkHttp client and the preferences manager, and the client plus the Retrofit builder
 * feed the Gateway. Activities get a subcomponent from activityComponentBuilder(), which needs an
 * ActivityModule before build(). Its inject methods give each activity the parent's shared Gateway
 * and PreferencesManager, and ask the ActivityModule for a server service on every injection. Call
 * order: builder().applicationModule(m).build(), then
 * activityComponentBuilder().activityModule(a).build().inject(activity).
 */
package com.android.touchit.dependencies.components;

import android.content.Context;

import com.android.touchit.dependencies.modules.ActivityModule;
import com.android.touchit.dependencies.modules.ActivityModule_ProvideServerServiceFactory;
import com.android.touchit.dependencies.modules.AnalyticsModule;
import com.android.touchit.dependencies.modules.ApplicationModule;
import com.android.touchit.dependencies.modules.ApplicationModule_ProvideContextFactory;
import com.android.touchit.dependencies.modules.ApplicationModule_ProvidePreferenceManagerFactory;
import com.android.touchit.dependencies.modules.ConfigModule;
import com.android.touchit.dependencies.modules.NetworkModule;
import com.android.touchit.dependencies.modules.NetworkModule_ProvideBaseOkHttpClientFactory;
import com.android.touchit.dependencies.modules.NetworkModule_ProvideGatewayFactory;
import com.android.touchit.dependencies.modules.NetworkModule_ProvideRetrofitBuilderFactory;
import com.android.touchit.global.FrameworkApplication;
import com.android.touchit.global.PreferencesManager;
import com.android.touchit.home.AppDetailsActivity;
import com.android.touchit.home.AppDetailsActivity_MembersInjector;
import com.android.touchit.home.CategoriesActivity;
import com.android.touchit.home.CategoriesActivity_MembersInjector;
import com.android.touchit.home.MainActivity;
import com.android.touchit.home.MainActivity_MembersInjector;
import com.android.touchit.home.RequestAppActivity;
import com.android.touchit.home.RequestAppActivity_MembersInjector;
import com.android.touchit.home.SettingsActivity;
import com.android.touchit.home.SettingsActivity_MembersInjector;
import com.android.touchit.home.WishListActivity;
import com.android.touchit.home.WishListActivity_MembersInjector;
import com.android.touchit.onboarding.LoginActivity;
import com.android.touchit.onboarding.LoginActivity_MembersInjector;
import com.android.touchit.onboarding.SignupActivity;
import com.android.touchit.onboarding.SignupActivity_MembersInjector;
import com.android.touchit.onboarding.SplashActivity;
import com.android.touchit.onboarding.SplashActivity_MembersInjector;
import com.android.touchit.retrofit.Gateway;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public final class DaggerApplicationComponent implements ApplicationComponent {
  /**
   * Not wrapped in DoubleCheck, so nothing here caches the Context; each get() goes back to the
   * ApplicationModule factory.
   */
  private Provider<Context> provideContextProvider;

  /**
   * Wrapped in DoubleCheck, like the next three providers: the first get() creates the client and
   * every later get() returns that same instance for the life of this component.
   */
  private Provider<OkHttpClient> provideBaseOkHttpClientProvider;

  private Provider<Retrofit.Builder> provideRetrofitBuilderProvider;

  private Provider<Gateway> provideGatewayProvider;

  private Provider<PreferencesManager> providePreferenceManagerProvider;

  /**
   * Kept apart from the providers because the activity injectors call the module's context method
   * directly rather than through provideContextProvider.
   */
  private ApplicationModule applicationModule;

  /**
   * Only reached from Builder.build(), which has already required applicationModule and filled in
   * a NetworkModule, so initialize() can read both without null checks.
   */
  private DaggerApplicationComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Order matters: each factory captures the provider objects passed to create().
   * provideContextProvider must be assigned before the client and preferences factories are made.
   * The client and Retrofit builder providers must exist before the Gateway factory, or a null
   * provider would be captured.
   */
  private void initialize(final Builder builder) {

    this.provideContextProvider =
        ApplicationModule_ProvideContextFactory.create(builder.applicationModule);

    this.provideBaseOkHttpClientProvider =
        DoubleCheck.provider(
            NetworkModule_ProvideBaseOkHttpClientFactory.create(
                builder.networkModule, provideContextProvider));

    this.provideRetrofitBuilderProvider =
        DoubleCheck.provider(NetworkModule_ProvideRetrofitBuilderFactory.create(builder.networkModule));

    // Gateway depends on the memoized client and Retrofit builder, so all Gateways from this
    // component share one OkHttpClient.
    this.provideGatewayProvider =
        DoubleCheck.provider(
            NetworkModule_ProvideGatewayFactory.create(
                builder.networkModule,
                provideBaseOkHttpClientProvider,
                provideRetrofitBuilderProvider));

    this.providePreferenceManagerProvider =
        DoubleCheck.provider(
            ApplicationModule_ProvidePreferenceManagerFactory.create(
                builder.applicationModule, provideContextProvider));

    // Copied last so that ActivityComponentImpl, an inner class, can reach the module after
    // construction.
    this.applicationModule = builder.applicationModule;
  }

  /**
   * Left empty: injecting the application object sets none of its fields.
   */
  @Override
  public void inject(FrameworkApplication app) {}

  @Override
  public ActivityComponent.Builder activityComponentBuilder() {
    // A new builder on every call, so each activity can supply its own ActivityModule without
    // affecting others.
    return new ActivityComponentBuilder();
  }

  /**
   * Non-static inner class, so the subcomponent it builds can read the enclosing component's
   * providers and applicationModule.
   */
  private final class ActivityComponentBuilder implements ActivityComponent.Builder {
    private ActivityModule activityModule;

    @Override
    public ActivityComponent build() {
      // Unlike the parent Builder, no default is made here: building without an ActivityModule
      // throws IllegalStateException naming the module class.
      if (activityModule == null) {
        throw new IllegalStateException(ActivityModule.class.getCanonicalName() + " must be set");
      }
      return new ActivityComponentImpl(this);
    }

    @Override
    public ActivityComponentBuilder activityModule(ActivityModule activityModule) {
      // A null argument fails right away with NullPointerException instead of surfacing later in
      // build().
      this.activityModule = Preconditions.checkNotNull(activityModule);
      return this;
    }
  }

  /**
   * Holds only the ActivityModule. Gateway, PreferencesManager and Context come from the enclosing
   * component, so two subcomponents share those instances.
   */
  private final class ActivityComponentImpl implements ActivityComponent {
    private ActivityModule activityModule;

    private ActivityComponentImpl(ActivityComponentBuilder builder) {

      initialize(builder);
    }

    private void initialize(final ActivityComponentBuilder builder) {

      this.activityModule = builder.activityModule;
    }

    /**
     * Each overload forwards to a private helper for that activity type; the overload is chosen by
     * the argument's static type.
     */
    @Override
    public void inject(MainActivity target) {
      injectMainActivity(target);
    }

    @Override
    public void inject(LoginActivity target) {
      injectLoginActivity(target);
    }

    @Override
    public void inject(SignupActivity target) {
      injectSignupActivity(target);
    }

    @Override
    public void inject(SplashActivity target) {
      injectSplashActivity(target);
    }

    @Override
    public void inject(WishListActivity target) {
      injectWishListActivity(target);
    }

    @Override
    public void inject(AppDetailsActivity target) {
      injectAppDetailsActivity(target);
    }

    @Override
    public void inject(SettingsActivity target) {
      injectSettingsActivity(target);
    }

    @Override
    public void inject(CategoriesActivity target) {
      injectCategoriesActivity(target);
    }

    @Override
    public void inject(RequestAppActivity target) {
      injectRequestAppActivity(target);
    }

    /**
     * Fields are set in the order service, gateway, preferences. The server service is asked of
     * the module on each call. A null result throws NullPointerException with the given message,
     * after which later fields stay unset.
     */
    private MainActivity injectMainActivity(MainActivity instance) {
      MainActivity_MembersInjector.injectService(
          instance,
          Preconditions.checkNotNull(
              ActivityModule_ProvideServerServiceFactory.proxyProvideServerService(activityModule),
              "Cannot return null from a non-@Nullable @Provides method"));
      // provideGatewayProvider.get() returns the DoubleCheck-cached instance, so every activity
      // injected from this component sees the same Gateway.
      MainActivity_MembersInjector.injectGateway(instance, provideGatewayProvider.get());
      MainActivity_MembersInjector.injectPreferencesManager(instance, providePreferenceManagerProvider.get());
      return instance;
    }

    /**
     * Same three fields and same order as MainActivity, so a change to one activity's injected
     * members usually needs the matching change here.
     */
    private LoginActivity injectLoginActivity(LoginActivity instance) {
      LoginActivity_MembersInjector.injectService(
          instance,
          Preconditions.checkNotNull(
              ActivityModule_ProvideServerServiceFactory.proxyProvideServerService(activityModule),
              "Cannot return null from a non-@Nullable @Provides method"));
      LoginActivity_MembersInjector.injectGateway(instance, provideGatewayProvider.get());
      LoginActivity_MembersInjector.injectPreferencesManager(instance, providePreferenceManagerProvider.get());
      return instance;
    }

    /**
     * Mirrors the LoginActivity path: service from the ActivityModule, then the shared Gateway and
     * PreferencesManager.
     */
    private SignupActivity injectSignupActivity(SignupActivity instance) {
      SignupActivity_MembersInjector.injectService(
          instance,
          Preconditions.checkNotNull(
              ActivityModule_ProvideServerServiceFactory.proxyProvideServerService(activityModule),
              "Cannot return null from a non-@Nullable @Provides method"));
      SignupActivity_MembersInjector.injectGateway(instance, provideGatewayProvider.get());
      SignupActivity_MembersInjector.injectPreferencesManager(instance, providePreferenceManagerProvider.get());
      return instance;
    }

    /**
     * The only activity here that receives just the PreferencesManager: no server service or
     * Gateway is injected, so SplashActivity never touches the ActivityModule.
     */
    private SplashActivity injectSplashActivity(SplashActivity instance) {
      SplashActivity_MembersInjector.injectPreferencesManager(
          instance, providePreferenceManagerProvider.get());
      return instance;
    }

    /**
     * Besides the three common fields, this injects a Context as well, set last.
     */
    private WishListActivity injectWishListActivity(WishListActivity instance) {
      WishListActivity_MembersInjector.injectService(
          instance,
          Preconditions.checkNotNull(
              ActivityModule_ProvideServerServiceFactory.proxyProvideServerService(activityModule),
              "Cannot return null from a non-@Nullable @Provides method"));
      WishListActivity_MembersInjector.injectGateway(instance, provideGatewayProvider.get());
      WishListActivity_MembersInjector.injectPreferencesManager(instance, providePreferenceManagerProvider.get());
      // Fetched from applicationModule directly on each injection instead of through
      // provideContextProvider. A null from the module throws NullPointerException here, after the
      // first three fields were already set.
      WishListActivity_MembersInjector.injectContext(
          instance,
          Preconditions.checkNotNull(
              ApplicationModule_ProvideContextFactory.proxyProvideContext(applicationModule),
              "Cannot return null from a non-@Nullable @Provides method"));
      return instance;
    }

    /**
     * Same four fields in the same order as WishListActivity: service, Gateway,
     * PreferencesManager, then Context.
     */
    private AppDetailsActivity injectAppDetailsActivity(AppDetailsActivity instance) {
      AppDetailsActivity_MembersInjector.injectService(
          instance,
          Preconditions.checkNotNull(
              ActivityModule_ProvideServerServiceFactory.proxyProvideServerService(activityModule),
              "Cannot return null from a non-@Nullable @Provides method"));
      AppDetailsActivity_MembersInjector.injectGateway(instance, provideGatewayProvider.get());
      AppDetailsActivity_MembersInjector.injectPreferencesManager(
          instance, providePreferenceManagerProvider.get());
      AppDetailsActivity_MembersInjector.injectContext(
          instance,
          Preconditions.checkNotNull(
              ApplicationModule_ProvideContextFactory.proxyProvideContext(applicationModule),
              "Cannot return null from a non-@Nullable @Provides method"));
      return instance;
    }

    /**
     * Same four-field sequence as the other Context-receiving activities. Only the MembersInjector
     * class differs.
     */
    private SettingsActivity injectSettingsActivity(SettingsActivity instance) {
      SettingsActivity_MembersInjector.injectService(
          instance,
          Preconditions.checkNotNull(
              ActivityModule_ProvideServerServiceFactory.proxyProvideServerService(activityModule),
              "Cannot return null from a non-@Nullable @Provides method"));
      SettingsActivity_MembersInjector.injectGateway(instance, provideGatewayProvider.get());
      SettingsActivity_MembersInjector.injectPreferencesManager(
          instance, providePreferenceManagerProvider.get());
      SettingsActivity_MembersInjector.injectContext(
          instance,
          Preconditions.checkNotNull(
              ApplicationModule_ProvideContextFactory.proxyProvideContext(applicationModule),
              "Cannot return null from a non-@Nullable @Provides method"));
      return instance;
    }

    /**
     * Same four-field sequence. The Context again bypasses the provider and comes straight from
     * applicationModule.
     */
    private CategoriesActivity injectCategoriesActivity(CategoriesActivity instance) {
      CategoriesActivity_MembersInjector.injectService(
          instance,
          Preconditions.checkNotNull(
              ActivityModule_ProvideServerServiceFactory.proxyProvideServerService(activityModule),
              "Cannot return null from a non-@Nullable @Provides method"));
      CategoriesActivity_MembersInjector.injectGateway(instance, provideGatewayProvider.get());
      CategoriesActivity_MembersInjector.injectPreferencesManager(
          instance, providePreferenceManagerProvider.get());
      CategoriesActivity_MembersInjector.injectContext(
          instance,
          Preconditions.checkNotNull(
              ApplicationModule_ProvideContextFactory.proxyProvideContext(applicationModule),
              "Cannot return null from a non-@Nullable @Provides method"));
      return instance;
    }

    /**
     * Last of the four-field activities. Its service comes from the subcomponent's ActivityModule,
     * the other three from the parent.
     */
    private RequestAppActivity injectRequestAppActivity(RequestAppActivity instance) {
      RequestAppActivity_MembersInjector.injectService(
          instance,
          Preconditions.checkNotNull(
              ActivityModule_ProvideServerServiceFactory.proxyProvideServerService(activityModule),
              "Cannot return null from a non-@Nullable @Provides method"));
      RequestAppActivity_MembersInjector.injectGateway(instance, provideGatewayProvider.get());
      RequestAppActivity_MembersInjector.injectPreferencesManager(
          instance, providePreferenceManagerProvider.get());
      RequestAppActivity_MembersInjector.injectContext(
          instance,
          Preconditions.checkNotNull(
              ApplicationModule_ProvideContextFactory.proxyProvideContext(applicationModule),
              "Cannot return null from a non-@Nullable @Provides method"));
      return instance;
    }
  }

  /**
   * Collects modules before the component exists. Only applicationModule is mandatory;
   * networkModule is optional and the other two setters only null-check their argument.
   */
  public static final class Builder {
    private ApplicationModule applicationModule;

    private NetworkModule networkModule;

    private Builder() {}

    /**
     * Example: builder().applicationModule(m).build() passes the first check, then finds
     * networkModule null and creates a default NetworkModule. builder().build() with no
     * ApplicationModule throws IllegalStateException.
     */
    public ApplicationComponent build() {
      if (applicationModule == null) {
        throw new IllegalStateException(
            ApplicationModule.class.getCanonicalName() + " must be set");
      }
      if (networkModule == null) {
        // The default is stored on the builder itself, so calling build() twice on one builder
        // gives two components that share this NetworkModule instance.
        this.networkModule = new NetworkModule();
      }
      return new DaggerApplicationComponent(this);
    }

    public Builder applicationModule(ApplicationModule applicationModule) {
      // Rejects null with NullPointerException, so the only way to hit the check in build() is
      // never calling this setter.
      this.applicationModule = Preconditions.checkNotNull(applicationModule);
      return this;
    }

    /** @deprecated This module is declared, but an instance is not used in the component. */
    @Deprecated
    public Builder configModule(ConfigModule configModule) {
      // A null argument still throws NullPointerException even though the value is then dropped.
      Preconditions.checkNotNull(configModule);
      return this;
    }

    public Builder networkModule(NetworkModule networkModule) {
      // An explicit module replaces the default that build() would otherwise create; null is
      // rejected with NullPointerException.
      this.networkModule = Preconditions.checkNotNull(networkModule);
      return this;
    }

    /** @deprecated This module is declared, but an instance is not used in the component. */
    @Deprecated
    public Builder analyticsModule(AnalyticsModule analyticsModule) {
      // Like configModule: only null-checked, then discarded.
      Preconditions.checkNotNull(analyticsModule);
      return this;
    }
  }
}
