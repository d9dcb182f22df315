/*
 * Runs the price-before-accept overlay under Robolectric. The first test checks how start, stop,
 * repair and status answer for the overlay permission and the enabled flag. The second turns a
 * rendered order screenshot into a route request, saves an estimate for it, and reads the overlay
 * text after each step. The service is built by hand from the intent the module started.
 * refreshed() delivers the next started intent as another start command and returns the redrawn
 * text.
 */
package com.torranix.KazKef

import android.content.Context
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.widget.TextView
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import com.torranix.KazKef.example.ShadowScreenshotBitmap
import com.torranix.KazKef.example.orderScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSettings
import org.robolectric.util.ReflectionHelpers

/** Jobs 12 and 13: the price-before-accept overlay and the route requests it shows. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowScreenshotBitmap::class])
class AddressFeatureTest : OverlayHarness() {
    /**
     * The route state shared with the capture service; the test polls "route_status" here.
     */
    private val routePrefs = app.getSharedPreferences("address_debug_prefs", Context.MODE_PRIVATE)

    private fun startPriceOverlay(): ServiceController<AddressDebugOverlayService> {
        // The module must resolve true before any service intent can be expected.
        assertEquals(true, call { module.startAddressDebugOverlay(it) })
        // Robolectric only records started services, so the service is built from that recorded
        // intent and given start command 1.
        return Robolectric.buildService(AddressDebugOverlayService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    }

    private fun ServiceController<AddressDebugOverlayService>.refreshed(): String {
        // This is the intent posted since the last start, delivered as start command 2 so the
        // service redraws its text.
        withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        return (window() as TextView).text.toString()
    }

    @Test
    fun startStopAndRepairFollowTheEnabledFlagAndPermission() {
        // Without overlay permission, start and repair both resolve false.
        ShadowSettings.setCanDrawOverlays(false)
        assertEquals(false, call { module.startAddressDebugOverlay(it) })
        assertEquals(false, call { module.repairAddressDebugOverlay(it) })
        ShadowSettings.setCanDrawOverlays(true)
        val overlay = startPriceOverlay()
        assertEquals("Ждём заказ…", (window() as TextView).text.toString())
        // The status map reports enabled, running and overlay permission together, plus a
        // heartbeat time.
        val status = call { module.getAddressFeatureStatus(it) } as ReadableMap
        assertTrue(status.getBoolean("enabled") && status.getBoolean("running") && status.getBoolean("overlayGranted"))
        assertTrue(status.getDouble("lastHeartbeatAt") > 0)
        // Repair on a running overlay resolves true and starts no new service.
        assertEquals(true, call { module.repairAddressDebugOverlay(it) })
        assertNull(shadowOf(app).nextStartedService)
        call { module.stopAddressDebugOverlay(it) }
        // stop only asks Android to stop the service, so destroy() runs onDestroy by hand.
        assertEquals(AddressDebugOverlayService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        overlay.destroy()
        assertEquals(false, call { module.isAddressDebugOverlayRunning(it) })
        // Once destroyed, the service has removed its window.
        assertTrue((shadowOf(app.getSystemService(WindowManager::class.java)) as org.robolectric.shadows.ShadowWindowManagerImpl).views.isEmpty())
        // The enabled flag is set again but the permission is gone. Repair fails, and the failure
        // shows up as lastError in the status.
        AddressDebugOverlayService.setEnabled(app, true)
        ShadowSettings.setCanDrawOverlays(false)
        assertEquals(false, call { module.repairAddressDebugOverlay(it) })
        assertEquals("Нет разрешения на показ поверх приложений", (call { module.getAddressFeatureStatus(it) } as ReadableMap).getString("lastError"))
    }

    @Test
    fun capturedOrderBecomesARouteRequestAndItsEstimatesShow() {
        val capture = Robolectric.buildService(AddressCaptureAccessibilityService::class.java).create().get()
        // Called by reflection because Robolectric does not bind accessibility services; this sets
        // the connected flag.
        ReflectionHelpers.callInstanceMethod<Unit>(capture, "onServiceConnected")
        assertEquals(true, (call { module.getAddressFeatureStatus(it) } as ReadableMap).getBoolean("accessibilityConnected"))
        val overlay = startPriceOverlay()
        // With accessibility connected, the overlay window uses the accessibility overlay type.
        assertEquals(WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY, (window().layoutParams as WindowManager.LayoutParams).type)

        // ShadowScreenshotBitmap hands this rendered order screen to the capture as its
        // screenshot.
        ShadowScreenshotBitmap.screen = orderScreen("ул. Абая 10", "Сатпаева 3")
        capture.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = "kz.driver.app" })
        // Capture and OCR finish off the test thread, so the test polls until the request is
        // pending.
        waitFor { routePrefs.getString("route_status", null) == "pending" }
        val request = call { module.getAddressRouteRequest(it) } as ReadableMap
        assertEquals("ул. Абая 10" to "Сатпаева 3", request.getString("pickupAddress") to request.getString("destinationAddress"))
        // The first line is pickup → destination and the second is the pending status.
        assertEquals("ул. Абая 10 → Сатпаева 3\nСчитаем цену…", overlay.refreshed())

        val estimate = JavaOnlyMap.of("class", "econom", "displayName", "Эконом", "priceText", "≈ 1 160 ₸")
        assertEquals(true, call {
            // The requestId read from the request is passed back, with the one estimate wrapped in
            // an array.
            module.saveAddressRouteEstimate(JavaOnlyMap.of("requestId", request.getDouble("requestId"), "estimates", JavaOnlyArray.of(estimate)), it)
        })
        // The ready status, then one row per estimate: displayName, two spaces, priceText.
        assertEquals("ул. Абая 10 → Сатпаева 3\nГотово\nЭконом  ≈ 1 160 ₸", overlay.refreshed())
        assertEquals("unavailable", call { module.showAddressPriceSample(it) })
        overlay.destroy()
        capture.onDestroy()
        // onDestroy clears the static connected flag.
        assertFalse(AddressCaptureAccessibilityService.isConnected())
    }
}
