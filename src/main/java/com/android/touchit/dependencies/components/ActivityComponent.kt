/*
 * Dagger subcomponent, scoped per activity, that injects each listed screen using ActivityModule's
 * bindings plus everything its parent component exposes. It is created through its Builder, which
 * must be given an ActivityModule before build; BaseActivity passes one wrapping itself, then each
 * subclass calls the matching inject overload from injectComponent.
 */
package com.android.touchit.dependencies.components

import com.android.touchit.dependencies.modules.ActivityModule
import com.android.touchit.dependencies.scope.ActivityScope
import com.android.touchit.home.AppDetailsActivity
import com.android.touchit.home.CategoriesActivity
import com.android.touchit.home.MainActivity
import com.android.touchit.home.RequestAppActivity
import com.android.touchit.home.SettingsActivity
import com.android.touchit.home.WishListActivity
import com.android.touchit.onboarding.LoginActivity
import com.android.touchit.onboarding.SignupActivity
import com.android.touchit.onboarding.SplashActivity

import dagger.Subcomponent

@ActivityScope
@Subcomponent(modules = arrayOf(ActivityModule::class))
interface ActivityComponent {

    fun inject(activity: AppDetailsActivity)

    fun inject(activity: CategoriesActivity)

    fun inject(activity: MainActivity)

    fun inject(activity: RequestAppActivity)

    fun inject(activity: SettingsActivity)

    fun inject(activity: WishListActivity)

    fun inject(activity: LoginActivity)

    fun inject(activity: SignupActivity)

    fun inject(activity: SplashActivity)

    @Subcomponent.Builder
    interface Builder {

        fun activityModule(activityModule: ActivityModule): Builder

        fun build(): ActivityComponent
    }
}
