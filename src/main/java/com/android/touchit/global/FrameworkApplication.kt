package com.android.touchit.global

import android.content.Context
import android.os.StrictMode

import com.android.touchit.dependencies.components.ApplicationComponent
import com.android.touchit.dependencies.components.DaggerApplicationComponent
import com.android.touchit.dependencies.modules.ApplicationModule
import com.android.touchit.dependencies.modules.ConfigModule
import com.android.touchit.dependencies.modules.NetworkModule
import com.android.touchit.log.AppLogger
import com.orm.SugarApp

/**
 * Application class that builds the dependency graph and keeps a static instance.
 */
class FrameworkApplication : SugarApp() {

    companion object {
        /**
         * getInstance and getContext throw until onCreate has assigned this.
         */
        private lateinit var instance: FrameworkApplication

        fun getInstance(): FrameworkApplication {
            return instance
        }
    }

    /**
     * Create and retrieve the application-level component graph
     */
    private val applicationComponent: ApplicationComponent by lazy {
        // Built on first access, which is the injectIntoComponent call in onCreate.
        getApplicationComponentInstance()
    }

    /**
     * Initialise the Application
     */
    override fun onCreate() {
        super.onCreate()
        AppLogger.setupLogs(this)
        injectIntoComponent()
        // Assigned only after injection, so getInstance is not usable while the graph is first
        // built.
        instance = this

        // Install an empty VM policy (no StrictMode checks or penalties).
        StrictMode.setVmPolicy(
            StrictMode.VmPolicy.Builder()
                .build()
        )
    }

    private fun getApplicationComponentInstance(): ApplicationComponent {
        // Only ApplicationModule gets the application. ConfigModule and NetworkModule are created
        // with no arguments.
        return DaggerApplicationComponent.builder()
            .applicationModule(ApplicationModule(this))
            .configModule(ConfigModule())
            .networkModule(NetworkModule())
            .build()
    }

    /**
     * Inject dependencies into the Application class
     */
    private fun injectIntoComponent() {
        applicationComponent.inject(this)
    }

    /**
     * Provides the base application component
     */
    fun getAppComponent(): ApplicationComponent {
        return applicationComponent
    }

    fun getContext(): Context{
        return instance;
    }
}
