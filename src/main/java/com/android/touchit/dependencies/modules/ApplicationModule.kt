/*
 * Dagger module holding the Application: it provides the Application as the Context, and a single
 * PreferencesManager per component built from that Context; the provider is open so a subclass can
 * replace it.
 */
package com.android.touchit.dependencies.modules

import android.app.Application
import android.content.Context

import com.android.touchit.global.PreferencesManager

import dagger.Module
import dagger.Provides

import javax.inject.Singleton

@Module
open class ApplicationModule(private val application: Application) {

    @Provides
    protected fun provideContext(): Context {
        return application
    }

    @Provides @Singleton
    open fun providePreferenceManager(context: Context): PreferencesManager {
        return PreferencesManager(context)
    }
}
