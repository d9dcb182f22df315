/*
 * Drives the overlay from signIn and startOverlay, then checks the snapshot in CoefficientStore
 * and the rows the window draws. The cases are drag position, screen on and off, logout, class
 * access, an unknown city, premium columns, courier pricing, pin mode, coefficients pushed from
 * JS, appearance and system-settings intents. Fetch counts come from "request_started" and
 * "update_failed" event lines. advance moves the main looper clock so timed refreshes fire.
 */
package com.torranix.KazKef

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.PowerManager
import android.provider.Settings
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.TextView
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import widget.CoefficientStore
import widget.EventLogger

/** Jobs 1-11 from their start: module call, service, pricing stand-in, store, overlay rows. */
@RunWith(RobolectricTestRunner::class)
class OverlayJobsTest : OverlayHarness() {

    /**
     * single() fails if the class is missing or appears twice.
     */
    private fun stored(classKey: String) = CoefficientStore.load(app)!!.coefficients.single { it.classKey == classKey }

    @Test
    fun overlayShowsFetchedPricesAndSavesItsDraggedPosition() {
        signIn()
        startOverlay()
        val snapshot = CoefficientStore.load(app)!!
        // In GPS mode the snapshot is taken at the harness fix.
        assertEquals(43.2565, snapshot.latitude, 1e-6)
        assertEquals(listOf("econom", "business"), snapshot.coefficients.map { it.classKey })
        val rows = rows()
        // A row is a short class label and the coefficient rounded by rint, which rounds ties to
        // even: 1160.5 shows as 1160.
        assertEquals("Э ${Math.rint(stored("econom").coefficient).toInt()}", rows[0])
        assertEquals("К ${Math.rint(stored("business").coefficient).toInt()}", rows[1])
        // The last row is the update time as HH:mm.
        assertTrue(rows.last().matches(Regex("\\d\\d:\\d\\d")))
        val window = window()
        // A drag 50 right and 80 down, from (10,10) to (60,90).
        for ((action, x, y) in listOf(Triple(MotionEvent.ACTION_DOWN, 10f, 10f), Triple(MotionEvent.ACTION_MOVE, 60f, 90f), Triple(MotionEvent.ACTION_UP, 60f, 90f))) {
            window.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        }
        // After the drag, pos_x and pos_y hold 70 and 180.
        assertEquals(70, prefs.getInt("pos_x", 0))
        assertEquals(180, prefs.getInt("pos_y", 0))
    }

    @Test
    fun screenOffPausesAndScreenOnFetchesAgain() {
        signIn()
        startOverlay()
        val before = events("request_started")
        // Both PowerManager's interactive state and the broadcast are changed, so the screen reads
        // as off either way.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIsInteractive(false)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        advance(600)
        // With the screen off, 600 s pass with no new request.
        assertEquals(before, events("request_started"))
        shadowOf(app.getSystemService(PowerManager::class.java)).setIsInteractive(true)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        advance(1)
        // Turning the screen on leads to exactly one request within a second.
        assertEquals(before + 1, events("request_started"))
    }

    @Test
    fun logoutStopsTheOverlay() {
        signIn()
        startOverlay()
        assertTrue(EventLogger.isOverlayEnabled(app))
        // A null token logs out.
        call { module.setAuthToken(null, it) }
        assertEquals(OverlayService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // EventLogger clears the meant-to-run flag on "stop_requested" or "auth_removed".
        assertFalse(EventLogger.isOverlayEnabled(app))
    }

    @Test
    fun accessDecidesTheClassesAsked() {
        signIn(classes = arrayOf("econom", "courier"))
        // With the first access flag false and the second true, econom is dropped and courier
        // kept.
        call { module.setSubscriptionAccess(false, true, it) }
        startOverlay()
        assertEquals(listOf("courier"), CoefficientStore.load(app)!!.coefficients.map { it.classKey })
        assertTrue(rows()[0].startsWith("Кур "))
    }

    @Test
    fun unknownProfileCityFailsTheFetch() {
        signIn(city = "Париж")
        // The fetch for this city fails, so no fresh snapshot is waited for.
        startOverlay(waitForPrices = false)
        assertEquals(1, events("update_failed"))
        // Line breaks inside the row are turned into spaces before comparing.
        assertEquals(listOf("Данных пока нет"), rows().map { it.replace("\n", " ") })
    }

    @Test
    fun comparisonPinAddsTheMarkColumnForPremium() {
        signIn(plan = "KazkefPremium")
        // The pin is passed as JSON; the settings tests show it is accepted only on the premium
        // plan.
        call { module.setComparisonPin("{\"id\":\"m1\",\"lat\":43.3,\"lng\":76.95}", it) }
        startOverlay()
        val row = rows()[0].split(" ")
        // The row reads: label, value, a dot, then the pin's value.
        assertEquals(listOf("Э", "·"), listOf(row[0], row[2]))
        assertTrue(row[3].toInt() > 0)
        // The pin's column is labelled М at the end of the time row.
        assertTrue(rows().last().endsWith("· М"))
    }

    @Test
    fun destinationPreviewAddsTheBColumnForPremium() {
        signIn(plan = "KazkefPremium")
        call { module.setDestinationEnabled(true, it) }
        startOverlay()
        // At most one preview request per 30 s of uptime.
        advance(31)
        // The preview runs on a later refresh, so the test waits for the Б label.
        waitFor { rows().last().endsWith("· Б") }
        // Label, value, dot and the Б value make four parts.
        assertEquals(4, rows()[0].split(" ").size)
    }

    @Test
    fun courierOnlySelectionPricesATripFromTheGpsFix() {
        signIn(classes = arrayOf("courier"))
        call { module.setWidgetPin(51.17, 71.45, "p1", it) }
        startOverlay()
        val snapshot = CoefficientStore.load(app)!!
        // With only courier selected, the fetch uses the GPS fix, not the pin at 51.17.
        assertEquals(43.2565, snapshot.latitude, 1e-6)
        // 3 km at 120 per km on top of the courier fare.
        assertTrue(stored("courier").coefficient > 360)
    }

    @Test
    fun pinModeFetchesAtThePin() {
        signIn(city = "Астана")
        call { module.setWidgetUseGps(false, it) }
        call { module.setWidgetPin(51.17, 71.45, "p1", it) }
        startOverlay()
        // In pin mode the snapshot is taken at the pin, within 1e-4.
        assertEquals(51.17, CoefficientStore.load(app)!!.latitude, 1e-4)
        assertTrue(rows()[0].startsWith("Э "))
    }

    @Test
    fun coefficientsPushedFromJsAreDrawn() {
        signIn()
        startOverlay()
        call {
            module.saveCoefficients(
                JavaOnlyMap.of("latitude", 43.0, "longitude", 76.0, "cached", true,
                    "coefficients", JavaOnlyArray.of(JavaOnlyMap.of("class", "econom", "coefficient", 1234.0))),
                it,
            )
        }
        // The push makes the module start the service with a new intent, which is delivered below
        // as start command 2.
        module.notifyOverlayDataPushed()
        service!!.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        // 1234 is above the econom value fetched earlier, so the stored trend is 1 and the row
        // shows ▲.
        assertEquals("Э 1234 ▲", rows()[0])
    }

    @Test
    fun appearanceSettingsReachTheWindow() {
        signIn()
        call { module.setOverlayTextSize(30.0, it) }
        call { module.setOverlayBgTransparency(50.0, it) }
        startOverlay()
        val window = window()
        // 50 % transparency gives alpha 127: 255 × 0.5 with the fraction dropped.
        assertEquals(127, Color.alpha((window.background as GradientDrawable).color!!.defaultColor))
        // The first child of the window's second child is the label being checked.
        val label = ((window as ViewGroup).getChildAt(1) as ViewGroup).getChildAt(0) as TextView
        // textSize is in pixels: 30 sp times scaledDensity.
        assertEquals(30f * app.resources.displayMetrics.scaledDensity, label.textSize, 0.5f)
    }

    @Test
    fun systemSettingsHelpers() {
        call { module.requestIgnoreBatteryOptimizations(it) }
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(app).nextStartedActivity.action)
        call { module.openAddressAccessibilitySettings(it) }
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).nextStartedActivity.action)
        assertEquals(false, call { module.isAddressAccessibilityEnabled(it) })
        // A colon-separated list of components; the app's service is listed among others.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "other/x.Y:${app.packageName}/${AddressCaptureAccessibilityService::class.java.name}")
        assertEquals(true, call { module.isAddressAccessibilityEnabled(it) })
        ShadowSettings.setCanDrawOverlays(false)
        // Without the overlay permission, the check resolves false.
        assertEquals(false, call { module.checkOverlayPermission(it) })
    }
}
