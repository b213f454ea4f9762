/*
 * Supplies a Boolean, always false, under the name Configs.IS_LOGGING_ENABLED; a consumer must ask
 * for it with that same @Named key.
 */
package com.android.touchit.dependencies.modules

import dagger.Module
import dagger.Provides

import javax.inject.Named

@Module
class ConfigModule {

    @Provides
    @Named(Configs.IS_LOGGING_ENABLED)
    protected fun isLoggingEnabled(): Boolean {
        return false
    }

    interface Configs {
        companion object {
            const val IS_LOGGING_ENABLED = "is_logging_enabled"
        }
    }
}
