/*
 * Shared helpers for the Robolectric tests. They start the StoreServer on the data folder named by
 * the standin.data system property and build the app's Gateway. They also sign a fresh user in,
 * open AppDetailsActivity once it has loaded, and poll the main looper until a condition holds.
 */
package com.android.touchit.testsupport

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import com.android.touchit.R
import com.android.touchit.dependencies.modules.NetworkModule
import com.android.touchit.global.PreferencesManager
import com.android.touchit.home.AppDetailsActivity
import com.android.touchit.retrofit.Gateway
import com.android.touchit.retrofit.SignupRequest
import com.android.touchit.retrofit.UserModel
import com.android.touchit.retrofit.UserWrapperDto
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StoreServer

/** The store stand-in (stubs/server) with the tests' own data, and waiting for its answers. */
object Store {
    /**
     * signIn calls this itself, so tests that sign in need not start the server first.
     */
    fun start() = StoreServer.ensureStarted(System.getProperty("standin.data"))

    /** Runs the main looper until done() holds; the app's calls answer on it. */
    fun idleUntil(timeoutMs: Long = 15000, done: () -> Boolean) {
        // Each round first idles the main looper so queued answers run, then tests done, so done
        // is checked at least once even with a zero timeout. It sleeps 20 ms between rounds, and
        // past timeoutMs (15 s by default) check throws IllegalStateException.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            Thread.sleep(20)
        }
    }

    /** The Gateway as the app's NetworkModule builds it. */
    fun gateway(): Gateway = NetworkModule().run {
        // A new OkHttp client and Retrofit builder are made on every call, so nothing is shared
        // with the instances the app injects.
        provideGateway(provideBaseOkHttpClient(RuntimeEnvironment.getApplication()), provideRetrofitBuilder())
    }

    /** Signs a new user up on the stand-in and stores user and token as the app does. */
    fun signIn(): UserModel {
        start()
        // A name such as u123456 is new on each call, and the password is always pw1.
        val name = "u${System.nanoTime()}"
        val user = gateway().signupUser(UserWrapperDto(SignupRequest(name, "$name@example.com", "pw1"))).blockingFirst().user
        // The user and its token are stored as two entries, the pair the signed-in screens read.
        PreferencesManager(RuntimeEnvironment.getApplication()).apply {
            storeUser(user)
            storeUserAccessToken(user.token)
        }
        return user
    }

    /** AppDetailsActivity opened for appId, once its details have arrived and are shown. */
    fun openDetails(appId: String): AppDetailsActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), AppDetailsActivity::class.java)
                .putExtra(AppDetailsActivity.PACKAGE_NAME, appId)
        val details = Robolectric.buildActivity(AppDetailsActivity::class.java, intent).setup().get()
        // The title TextView is filled only when the details are shown, so a non-empty title marks
        // the load as done.
        idleUntil { details.findViewById<TextView>(R.id.app_title).text.isNotEmpty() }
        return details
    }
}
