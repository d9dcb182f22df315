/*
 * The example: plays React Native's and Android's part around this code, under Robolectric.
 * It creates the React context, gets the modules from KazKefPackage, grants what a user would
 * grant, calls the modules as the JS app does, starts the services Android would start, and prints
 * what comes back. Run it with the command in README.md.
 */
package com.torranix.KazKef.example

import android.Manifest
import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.torranix.KazKef.KazKefPackage
import com.torranix.KazKef.OverlayModule
import com.torranix.KazKef.OverlayService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import reactnative.JsPromise
import widget.CoefficientStore
import java.io.File

@RunWith(RobolectricTestRunner::class)
class KazKefExample {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun run() {
        val modules = KazKefPackage().createNativeModules(BridgeReactContext(app))
        val overlay = modules.module<OverlayModule>()

        // The user's part: overlay permission, location permission, a GPS fix in Almaty.
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 43.2565; longitude = 76.9284; accuracy = 8f; time = System.currentTimeMillis()
        }
        val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
        shadowOf(locationManager).simulateLocation(fix)

        // The JS app's part.
        js("setAuthToken") { overlay.setAuthToken("driver-token-1", it) }
        js("setSubscriptionAccess") { overlay.setSubscriptionAccess(true, false, it) }
        js("setHasActiveSubscription") { overlay.setHasActiveSubscription(true, it) }
        js("setSubscriptionPlanTitle") { overlay.setSubscriptionPlanTitle("KazkefStandard", it) }
        js("setProfileCity") { overlay.setProfileCity("Алматы", it) }
        js("setSelectedClasses") { overlay.setSelectedClasses(JavaOnlyArray.of("econom", "business", "comfortplus"), it) }
        js("setWidgetUseGps") { overlay.setWidgetUseGps(true, it) }
        js("startOverlay") { overlay.startOverlay(it) }

        // Android's part: start the service that startOverlay asked for.
        val service = Robolectric.buildService(OverlayService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        waitFor { CoefficientStore.load(app)?.cached == false }
        js("isOverlayRunning") { overlay.isOverlayRunning(it) }
        js("getCoefficients") { overlay.getCoefficients(it) }
        printOverlay("overlay")

        js("stopOverlay") { overlay.stopOverlay(it) }
        service.destroy()
        js("isOverlayRunning") { overlay.isOverlayRunning(it) }
    }

    private inline fun <reified T : NativeModule> List<NativeModule>.module(): T = filterIsInstance<T>().single()

    private fun js(method: String, call: (Promise) -> Unit) {
        val promise = JsPromise()
        call(promise)
        while (!promise.await(0)) idle()
        println("$method -> $promise")
    }

    private fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }

    private fun waitFor(seconds: Int = 30, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            idle()
        }
        idle()
    }

    /** Prints the overlay window's rows as text and saves it drawn to target/NAME.png. */
    private fun printOverlay(name: String) {
        val wm = app.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val window = (shadowOf(wm) as ShadowWindowManagerImpl).views.last() as ViewGroup
        println("$name rows:")
        for (i in 0 until window.childCount) texts(window.getChildAt(i)).takeIf { it.isNotBlank() }?.let { println("  $it") }
        window.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        window.layout(0, 0, window.measuredWidth, window.measuredHeight)
        val bitmap = Bitmap.createBitmap(window.measuredWidth, window.measuredHeight, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(bitmap))
        val file = File("target/$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("$name saved to ${file.absolutePath}")
    }

    private fun texts(view: View): String = when (view) {
        is TextView -> view.text.toString()
        is ViewGroup -> (0 until view.childCount).map { texts(view.getChildAt(it)) }.filter { it.isNotBlank() }.joinToString(" ")
        else -> ""
    }
}
