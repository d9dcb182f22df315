/*
 * Base for the overlay tests. Before each test it grants overlay drawing and fine location and
 * sets a GPS fix in Almaty; after each it destroys any service the test started. call spins the
 * main looper until a module promise settles and fails on any rejection. startOverlay builds
 * OverlayService from the intent the module recorded, then waits for a fresh snapshot and for the
 * service's worker threads to end. window and rows read the last view added to the window manager.
 */
package com.torranix.KazKef

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.Promise
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import reactnative.JsPromise
import widget.CoefficientStore
import java.time.Duration
import java.util.UUID

/** The host's part for overlay tests: a granted device in Almaty, the JS calls and the service. */
abstract class OverlayHarness {
    protected val app: Application = RuntimeEnvironment.getApplication()
    protected val prefs = app.getSharedPreferences("overlay_prefs", Context.MODE_PRIVATE)!!
    /**
     * Found the way the app registers it; single() fails if the package gives no OverlayModule or
     * more than one.
     */
    protected val module = KazKefPackage().createNativeModules(BridgeReactContext(app)).filterIsInstance<OverlayModule>().single()
    /**
     * A random token for each test instance.
     */
    protected val token = "test-" + UUID.randomUUID()
    protected var service: ServiceController<OverlayService>? = null

    @Before
    fun grantDevice() {
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Gives GPS-mode fetches a location from the first start onward.
        moveTo(43.2565, 76.9284)
    }

    @After
    fun stopService() {
        service?.destroy()
    }

    protected fun moveTo(lat: Double, lon: Double) {
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; accuracy = 8f; time = System.currentTimeMillis()
        }
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The last known fix serves one-off reads, and simulateLocation reaches listeners already
        // registered.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
        shadowOf(lm).simulateLocation(fix)
    }

    protected fun call(block: (Promise) -> Unit): Any? {
        val promise = JsPromise().also(block)
        // await(0) only checks. idle runs main-thread work that may settle the promise, and its
        // sleep gives worker threads time.
        while (!promise.await(0)) idle()
        // A rejected promise fails the test here.
        assertNull(promise.errorCode)
        return promise.value
    }

    /** What the JS app sets before it starts the overlay. */
    protected fun signIn(plan: String = "KazkefStandard", city: String = "Алматы", vararg classes: String = arrayOf("econom", "business")) {
        // These mirror the JS app's setters: token, access, subscription, plan, city, classes and
        // GPS mode.
        call { module.setAuthToken(token, it) }
        call { module.setSubscriptionAccess(true, true, it) }
        call { module.setHasActiveSubscription(true, it) }
        call { module.setSubscriptionPlanTitle(plan, it) }
        call { module.setProfileCity(city, it) }
        call { module.setSelectedClasses(JavaOnlyArray.of(*classes), it) }
        call { module.setWidgetUseGps(true, it) }
    }

    /** startOverlay, then Android starts the service it asked for; waits for the first fetch. */
    protected fun startOverlay(waitForPrices: Boolean = true) {
        // startOverlay must resolve true, or check() throws.
        check(call { module.startOverlay(it) } == true)
        service = Robolectric.buildService(OverlayService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        // cached == false marks a freshly fetched snapshot, not one kept from an earlier answer.
        if (waitForPrices) waitFor { CoefficientStore.load(app)?.cached == false }
        // Even without prices, the test waits for fetch threads to finish so later checks see
        // their results.
        waitFor { requestsDone() }
    }

    protected fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }

    protected fun waitFor(condition: () -> Boolean) {
        // Allows 30 s, counted in nanoseconds, before "timed out".
        val end = System.nanoTime() + 30_000_000_000L
        while (!condition()) {
            check(System.nanoTime() < end) { "timed out" }
            idle()
        }
        // One more idle after the condition holds runs whatever the last step posted.
        idle()
    }

    /** Moves the device clock on, running what falls due, and lets started requests finish. */
    protected fun advance(seconds: Long) {
        // Moves the paused looper's clock and runs each delayed task due within those seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        waitFor { requestsDone() }
    }

    /**
     * Counts EventLogger lines, which start with the event name.
     */
    protected fun events(name: String): Int = ShadowLog.getLogsForTag("KazKefEvents").count { it.msg.startsWith(name) }

    /** True when no worker thread of the service is running (fetches run on plain threads). */
    private fun requestsDone(): Boolean {
        // The pause lets a thread that was just started show up in the thread list.
        Thread.sleep(100)
        val me = Thread.currentThread()
        // Looks for any other thread with a stack frame from a class whose name starts with
        // OverlayService's, which includes its nested classes.
        return Thread.getAllStackTraces().none { (t, frames) -> t != me && frames.any { it.className.startsWith(OverlayService::class.java.name) } }
    }

    protected fun window(): View = (shadowOf(app.getSystemService(WindowManager::class.java)) as ShadowWindowManagerImpl).views.last()

    /** The overlay window's lines of text, top to bottom. */
    protected fun rows(): List<String> {
        val window = window() as ViewGroup
        // Each child row is flattened to text, and blank rows are dropped.
        return (0 until window.childCount).map { texts(window.getChildAt(it)) }.filter { it.isNotBlank() }
    }

    /**
     * Nested groups are joined with spaces: a row holding "Э" and "1160" reads "Э 1160".
     */
    private fun texts(view: View): String = when (view) {
        is TextView -> view.text.toString()
        is ViewGroup -> (0 until view.childCount).map { texts(view.getChildAt(it)) }.filter { it.isNotBlank() }.joinToString(" ")
        else -> ""
    }
}
