/*
 * Singleton root Dagger component combining the application, config, network and analytics
 * modules; it injects FrameworkApplication and hands out builders for the activity subcomponent,
 * so activities can receive singleton bindings such as Gateway and PreferencesManager.
 */
package com.android.touchit.dependencies.components

import com.android.touchit.dependencies.modules.AnalyticsModule
import com.android.touchit.dependencies.modules.ApplicationModule
import com.android.touchit.dependencies.modules.ConfigModule
import com.android.touchit.dependencies.modules.NetworkModule
import com.android.touchit.global.FrameworkApplication

import dagger.Component

import javax.inject.Singleton

// pass all the modules present in modules
@Singleton
@Component(modules = arrayOf(( ApplicationModule::class ), ( ConfigModule::class ), ( NetworkModule::class ),( AnalyticsModule::class)))
interface ApplicationComponent {

    fun activityComponentBuilder(): ActivityComponent.Builder

    fun inject(app: FrameworkApplication)
}
