/*
 * Chooses the first real screen at launch from the stored login state. The lateinit
 * preferencesManager is read right after super.onCreate, so injection through injectComponent must
 * have happened by then; otherwise Kotlin throws UninitializedPropertyAccessException.
 */
package com.android.touchit.onboarding

import android.content.Intent
import android.os.Bundle

import com.android.touchit.BaseActivity
import com.android.touchit.R
import com.android.touchit.dependencies.components.ActivityComponent
import com.android.touchit.global.PreferencesManager
import com.android.touchit.home.MainActivity

import javax.inject.Inject

/**
 * Launcher screen: opens MainActivity for a stored user, LoginActivity otherwise.
 */
class SplashActivity : BaseActivity() {

    @Inject
    lateinit var preferencesManager: PreferencesManager

    override fun getLayoutId(): Int {
        return R.layout.activity_splash
    }

    override fun injectComponent(activityComponent: ActivityComponent) {
        activityComponent.inject(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val next = if (preferencesManager.isUserLoggedIn()) MainActivity::class.java else LoginActivity::class.java
        startActivity(Intent(this, next))
        // finish() takes the splash off the back stack, so pressing Back on the next screen leaves
        // the app instead of returning here.
        finish()
    }
}
