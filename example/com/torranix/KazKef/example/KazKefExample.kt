/*
 * The example: plays React Native's and Android's part around this code, under Robolectric.
 * It creates the React context, gets the modules from KazKefPackage, grants what a user would
 * grant, calls the modules as the JS app does, starts the services Android would start, and prints
 * what comes back. Run it with the command in README.md.
 */
package com.torranix.KazKef.example

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.widget.TextView
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap
import com.torranix.KazKef.AddressCaptureAccessibilityService
import com.torranix.KazKef.AddressDebugOverlayService
import com.torranix.KazKef.ApkInstallerModule
import com.torranix.KazKef.KazKefPackage
import com.torranix.KazKef.OverlayModule
import com.torranix.KazKef.OverlayService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.util.ReflectionHelpers
import reactnative.JsPromise
import widget.CoefficientStore
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowScreenshotBitmap::class])
class KazKefExample {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun run() {
        val modules = KazKefPackage().createNativeModules(JsHostContext(app, print = true))
        val overlay = modules.module<OverlayModule>()
        val installer = modules.module<ApkInstallerModule>()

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
        waitFor { CoefficientStore.load(app)?.cached == false && texts(newestWindow()).startsWith("Э ") }
        js("isOverlayRunning") { overlay.isOverlayRunning(it) }
        js("getCoefficients") { overlay.getCoefficients(it) }
        printOverlay("overlay")

        // Self-update. The host's part: an APK of this app at version 2 on the server, free
        // storage, and the user's permission to install from this source.
        installer.setRequiredVersion(2.0)
        waitFor { texts(newestWindow()).contains("Обновите") }
        printOverlay("overlay-update-required")
        val apk = buildUpdateApk(app.packageName, 2)
        val url = "https://api.fares.example/files/${apk.name}"
        ShadowStatFs.registerStats(app.cacheDir, 100_000, 50_000, 50_000)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        js("getInfo") { installer.getInfo(it) }
        js("download (http)") { installer.download(url.replace("https:", "http:"), sha256Hex(apk), apk.length().toDouble(), 2.0, it) }
        val download = JsPromise().also { installer.download(url, sha256Hex(apk), apk.length().toDouble(), 2.0, it) }
        js("download") { while (!download.await(0)) idle(); it.resolve(download.value) }
        js("install") { installer.install(download.value as String, it) }
        println("overlay notification kept for the update: ${notificationShown(OverlayService.OVERLAY_NOTIFICATION_ID)}")
        // The system's installer reports the session's outcome to the app's PendingIntent.
        val session = app.packageManager.packageInstaller.mySessions.last().sessionId
        val status = Intent("${app.packageName}.APK_INSTALL_STATUS").setPackage(app.packageName)
        PendingIntent.getBroadcast(app, session, status, PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_NO_CREATE)
            .send(app, 0, Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, session).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        idle()
        // Android replaced the package: the receiver brings the overlay back.
        val replaced = Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.packageName)
        for (receiver in app.packageManager.queryBroadcastReceivers(replaced, 0)) {
            (Class.forName(receiver.activityInfo.name).getDeclaredConstructor().newInstance() as BroadcastReceiver).onReceive(app, replaced)
        }
        println("after the update Android starts: ${shadowOf(app).nextStartedService?.component?.shortClassName}")
        js("crashForDiagnostics") { overlay.crashForDiagnostics(it) }

        js("stopOverlay") { overlay.stopOverlay(it) }
        service.destroy()
        js("isOverlayRunning") { overlay.isOverlayRunning(it) }

        // Price before accept. The user enables the accessibility service; Android connects it.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "${app.packageName}/${AddressCaptureAccessibilityService::class.java.name}")
        val capture = Robolectric.buildService(AddressCaptureAccessibilityService::class.java).create().get()
        ReflectionHelpers.callInstanceMethod<Unit>(capture, "onServiceConnected")
        js("isAddressAccessibilityEnabled") { overlay.isAddressAccessibilityEnabled(it) }
        js("startAddressDebugOverlay") { overlay.startAddressDebugOverlay(it) }
        val priceOverlay = Robolectric.buildService(AddressDebugOverlayService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        val routes = app.getSharedPreferences("address_debug_prefs", Context.MODE_PRIVATE)
        val orders = listOf(
            "light" to orderScreen("ул. Абая 10", "Сатпаева 3"),
            "dark" to orderScreen("Достык 25", "Жандосова 58", dark = true),
        )
        for ((theme, screen) in orders) {
            // The driver's taxi app shows an order offer; the screenshot will show this screen.
            ShadowScreenshotBitmap.screen = screen
            val before = routes.getLong("route_request_id", 0L)
            capture.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply {
                packageName = "kz.driver.app"
            })
            waitFor { routes.getLong("route_request_id", 0L) != before }
            val request = JsPromise().also { overlay.getAddressRouteRequest(it) }
            println("getAddressRouteRequest ($theme screen) -> $request")
            val requestId = (request.value as ReadableMap).getDouble("requestId")
            val estimates = JavaOnlyArray.of(
                JavaOnlyMap.of("class", "econom", "displayName", "Эконом", "priceText", "≈ 1 160 ₸"),
                JavaOnlyMap.of("class", "business", "displayName", "Комфорт", "priceText", "≈ 1 480 ₸"),
            )
            js("saveAddressRouteEstimate") { overlay.saveAddressRouteEstimate(JavaOnlyMap.of("requestId", requestId, "estimates", estimates), it) }
            priceOverlay.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
            printOverlay("price-$theme")
        }
        js("getAddressFeatureStatus") { overlay.getAddressFeatureStatus(it) }
        js("stopAddressDebugOverlay") { overlay.stopAddressDebugOverlay(it) }
        priceOverlay.destroy()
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

    /** Prints the newest overlay window's rows as text and saves it drawn to target/NAME.png. */
    private fun printOverlay(name: String) {
        val window = newestWindow()
        println("$name rows:")
        val rows = if (window is ViewGroup) (0 until window.childCount).map { texts(window.getChildAt(it)) } else texts(window).lines()
        rows.filter { it.isNotBlank() }.forEach { println("  $it") }
        window.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        window.layout(0, 0, window.measuredWidth, window.measuredHeight)
        val bitmap = Bitmap.createBitmap(window.measuredWidth, window.measuredHeight, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(bitmap))
        val file = File("target/$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("$name saved to ${file.absolutePath}")
    }

    private fun notificationShown(id: Int): Boolean =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id) != null

    private fun newestWindow(): View =
        (shadowOf(app.getSystemService(Context.WINDOW_SERVICE) as WindowManager) as ShadowWindowManagerImpl).views.last()

    private fun texts(view: View): String = when (view) {
        is TextView -> view.text.toString()
        is ViewGroup -> (0 until view.childCount).map { texts(view.getChildAt(it)) }.filter { it.isNotBlank() }.joinToString(" ")
        else -> ""
    }
}
