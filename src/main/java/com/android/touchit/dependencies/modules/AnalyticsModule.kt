/*
 * Dagger module with no providers, so including it adds no bindings.
 */
package com.android.touchit.dependencies.modules

import dagger.Module

@Module
class AnalyticsModule {
}
