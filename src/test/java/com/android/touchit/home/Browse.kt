/*
 * Starts MainActivity for a signed-in user while holding back its io-scheduler work. This lets a
 * test choose when server replies are handled relative to the activity lifecycle, and then wait
 * until every tab's grid shows titles. held collects io tasks while open is false, and letGo
 * starts each one on its own thread. The grid helpers read titles from a fragment's grid adapter,
 * and tools builds the expected names.
 */
package com.android.touchit.home

import android.support.v4.app.Fragment
import android.view.View
import android.widget.GridView
import android.widget.ProgressBar
import com.android.touchit.R
import com.android.touchit.global.PreferencesManager
import com.android.touchit.retrofit.AppDetailsModel
import com.android.touchit.testsupport.Store
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.LinkedBlockingQueue

/** Helpers for the browse tests: MainActivity started for a new user, and its grids. */
internal object Browse {
    private val held = LinkedBlockingQueue<Runnable>()
    /**
     * Volatile because the io handler reads it on whichever thread schedules work, not only the
     * test thread.
     */
    @Volatile private var open = true

    /**
     * On a device no server reply is handled before the first layout has built the tabs, while
     * Robolectric idles between the lifecycle steps; so the app's io work (its server calls) is
     * held and let go at the step the test names. [repliesFirst]: the first replies are handled
     * after create, before the tabs exist.
     */
    fun main(repliesFirst: Boolean = false): MainActivity {
        Store.signIn()
        // While open is true, every io task runs on a new thread; while it is false, the task
        // waits in held. The handler is installed before create so the activity's first calls are
        // caught.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.from { r -> if (open) Thread(r).start() else held.add(r) } }
        try {
            open = false
            val c = Robolectric.buildActivity(MainActivity::class.java).create()
            if (repliesFirst) {
                letGo()
                Store.idleUntil { c.get().findViewById<ProgressBar>(R.id.progress_bar).visibility == View.GONE }
            }
            val a = c.start().postCreate(null).resume().visible().get()
            open = true
            letGo()
            // Allows up to 60000 ms, since all five tabs must have loaded before the test goes on.
            Store.idleUntil(60000) { a.run { listOf(homeFragment, categoriesFragment, recentAppsFragment, topDownloadsFragment, topRatedAppsFragment) }.all { titles(it).isNotEmpty() } }
            return a
        } finally {
            open = true
            held.clear()
            RxJavaPlugins.reset()
        }
    }

    /** The app holds a token that the server never issued: stored, and handed to [main]'s Home tab as initFragments does. */
    fun unknownToken(main: MainActivity? = null) {
        PreferencesManager(RuntimeEnvironment.getApplication()).storeUserAccessToken("never-issued")
        main?.run { homeFragment.init(service, gateway, "never-issued") }
    }

    /**
     * poll returns null once held is empty, which ends the loop.
     */
    private fun letGo() { while (true) Thread(held.poll() ?: break).start() }

    fun grid(f: Fragment): GridView = f.view!!.findViewById(R.id.grid_view)
    fun loadMore(f: Fragment): View = f.view!!.findViewById(R.id.load_more)

    /** Titles in the grid's adapter, empty while the grid is hidden or has none. */
    fun titles(g: GridView): List<String> =
        if (g.visibility != View.VISIBLE) emptyList()
        else g.adapter?.let { ad -> (0 until ad.count).map { (ad.getItem(it) as AppDetailsModel).title } } ?: emptyList()

    /**
     * A fragment whose view has not been created yet yields an empty list instead of throwing.
     */
    fun titles(f: Fragment) = f.view?.let { titles(grid(f)) } ?: emptyList()

    /**
     * Example: 1..3 gives Tool 01, Tool 02, Tool 03.
     */
    fun tools(r: IntRange) = r.map { "Tool %02d".format(it) }
}
