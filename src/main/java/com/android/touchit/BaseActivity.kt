/*
 * Builds a per-activity Dagger component from the application's component, injects the subclass
 * with it in onCreate, then inflates the layout the subclass names; isEmailValid checks text
 * against the platform email pattern.
 */
package com.android.touchit

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Patterns

import com.android.touchit.dependencies.components.ActivityComponent
import com.android.touchit.dependencies.modules.ActivityModule
import com.android.touchit.global.FrameworkApplication

abstract class BaseActivity : AppCompatActivity() {
    private val activityComponent by lazy { getActivityComponentInstance() }

    abstract fun getLayoutId(): Int

    private fun getActivityComponentInstance(): ActivityComponent {
        return (application as FrameworkApplication).getAppComponent()
                .activityComponentBuilder()
                .activityModule(ActivityModule(this))
                .build()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Injection happens before setContentView, and this first use of the lazy component casts
        // the application to FrameworkApplication, which throws if the application has another
        // type.
        injectComponent(activityComponent)
        setContentView(layoutInflater.inflate(getLayoutId(), null))
    }

    protected abstract fun injectComponent(activityComponent: ActivityComponent)

    fun isEmailValid(email: String): Boolean {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }
}
