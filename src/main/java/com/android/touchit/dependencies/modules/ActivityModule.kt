/*
 * Dagger module bound to one BaseActivity, exposing it as a plain Activity and creating a new
 * ServerService for each injection, since neither provider is scoped.
 */
package com.android.touchit.dependencies.modules

import android.app.Activity

import com.android.touchit.BaseActivity
import com.android.touchit.retrofit.ServerService

import dagger.Module
import dagger.Provides

@Module
class ActivityModule(private val activity: BaseActivity) {

    @Provides
    protected fun provideActivity(): Activity {
        return activity
    }

    @Provides
    protected fun provideServerService(): ServerService {
        return ServerService()
    }

}
