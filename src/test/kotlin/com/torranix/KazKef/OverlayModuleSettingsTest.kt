/*
 * Calls OverlayModule the way the JS app does, through KazKefPackage and a JsPromise, with no
 * service running. Each test checks what a call resolves or rejects with and what it leaves in
 * "overlay_prefs". Most setters here resolve true when they changed the stored value and false
 * when it was already stored. Some also reset related settings: a city change drops comparison
 * values, logout turns destination off, and a courier-only selection drops the widget pin and
 * forces GPS.
 */
package com.torranix.KazKef

import android.content.Context
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import reactnative.JsPromise
import widget.AuthTokenStore
import widget.CoefficientStore

/** OverlayModule's settings, called the way the JS app calls them, through the RN package. */
@RunWith(RobolectricTestRunner::class)
class OverlayModuleSettingsTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("overlay_prefs", Context.MODE_PRIVATE)
    private lateinit var module: OverlayModule

    @Before
    fun setUp() {
        val modules = KazKefPackage().createNativeModules(BridgeReactContext(app))
        module = modules.filterIsInstance<OverlayModule>().single()
    }

    /**
     * Unlike the harness, this reads the promise right after the call without running the looper,
     * so the module must settle it before returning.
     */
    private fun call(block: (Promise) -> Unit): Any? = JsPromise().also(block).also { assertNull(it.errorCode) }.value

    /**
     * Gives the rejection code, or null when the promise resolved.
     */
    private fun rejectCode(block: (Promise) -> Unit): String? = JsPromise().also(block).errorCode

    @Test
    fun packageGivesBothModulesUnderTheirJsNames() {
        val names = KazKefPackage().createNativeModules(BridgeReactContext(app)).map { it.name }
        // The package gives exactly these two modules, in this order.
        assertEquals(listOf("OverlayModule", "KazKefApkInstaller"), names)
    }

    @Test
    fun loginStoresTrimmedTokenAndLogoutClearsIt() {
        // The token is stored trimmed; the same token again resolves false.
        assertEquals(true, call { module.setAuthToken(" abc ", it) })
        assertEquals("abc", AuthTokenStore.getToken(app))
        assertEquals(false, call { module.setAuthToken("abc", it) })
        call { module.setDestinationEnabled(true, it) }
        // A blank token counts as logout: the stored token becomes "" and destination is turned
        // off.
        assertEquals(true, call { module.setAuthToken("  ", it) })
        assertEquals("", AuthTokenStore.getToken(app))
        assertEquals(false, call { module.getDestinationEnabled(it) })
    }

    @Test
    fun subscriptionSettersReportOnlyChanges() {
        assertEquals(true, call { module.setHasActiveSubscription(true, it) })
        assertEquals(false, call { module.setHasActiveSubscription(true, it) })
        assertEquals(true, call { module.setSubscriptionAccess(true, false, it) })
        assertEquals(false, call { module.setSubscriptionAccess(true, false, it) })
        // null resolves false while no title is stored.
        assertEquals(false, call { module.setSubscriptionPlanTitle(null, it) })
        // The title is trimmed before it is stored.
        assertEquals(true, call { module.setSubscriptionPlanTitle(" KazkefPremium ", it) })
        assertEquals("KazkefPremium", prefs.getString("subscription_plan_title", null))
    }

    @Test
    fun profileCityChangeDropsComparisonValues() {
        prefs.edit().putString("comparison_values", "{\"econom\":5}").apply()
        assertEquals(true, call { module.setProfileCity("Алматы", it) })
        // A change of city removes the stored comparison values.
        assertNull(prefs.getString("comparison_values", null))
        // The input is trimmed first, so " Алматы " equals the stored city and changes nothing.
        assertEquals(false, call { module.setProfileCity(" Алматы ", it) })
        // An empty city removes profile_city.
        assertEquals(true, call { module.setProfileCity("", it) })
        assertNull(prefs.getString("profile_city", null))
    }

    @Test
    fun comparisonPinNeedsPremiumAndValidCoordinates() {
        val pin = "{\"id\":\"p1\",\"lat\":43.2,\"lng\":76.9}"
        // A pin is rejected without a subscription.
        assertEquals("comparison_pin", rejectCode { module.setComparisonPin(pin, it) })
        call { module.setHasActiveSubscription(true, it) }
        // It is still rejected with a subscription that is not premium.
        assertEquals("comparison_pin", rejectCode { module.setComparisonPin(pin, it) })
        call { module.setSubscriptionPlanTitle("KazkefPremium", it) }
        assertEquals(true, call { module.setComparisonPin(pin, it) })
        assertEquals(pin, prefs.getString("comparison_pin", null))
        // A latitude of 95 is out of range and is rejected.
        assertEquals("comparison_pin", rejectCode { module.setComparisonPin("{\"id\":\"p\",\"lat\":95,\"lng\":1}", it) })
        // A blank id and, on the next line, a missing lng are rejected too.
        assertEquals("comparison_pin", rejectCode { module.setComparisonPin("{\"id\":\" \",\"lat\":1,\"lng\":1}", it) })
        assertEquals("comparison_pin", rejectCode { module.setComparisonPin("{\"id\":\"p\",\"lat\":1}", it) })
        // null clears the pin and resolves true.
        assertEquals(true, call { module.setComparisonPin(null, it) })
        assertNull(prefs.getString("comparison_pin", null))
    }

    @Test
    fun courierOnlySelectionForcesGpsAndDropsThePin() {
        call { module.setWidgetPin(43.2, 76.9, "p1", it) }
        assertEquals(true, call { module.setSelectedClasses(JavaOnlyArray.of("econom", "courier"), it) })
        // A selection that still includes another class keeps the pin.
        assertEquals("p1", prefs.getString("widget_pin_id", null))
        // A courier-only selection turns GPS on and clears the pin.
        assertEquals(true, call { module.setSelectedClasses(JavaOnlyArray.of("courier"), it) })
        assertEquals(true, call { module.getWidgetUseGps(it) })
        assertNull(call { module.getWidgetPin(it) })
        val selected = call { module.getSelectedClasses(it) } as ReadableArray
        assertEquals(listOf<Any>("courier"), selected.toArrayList())
        // Repeating the same selection changes nothing.
        assertEquals(false, call { module.setSelectedClasses(JavaOnlyArray.of("courier"), it) })
    }

    @Test
    fun widgetPinAndDeliveryDistance() {
        call { module.setWidgetPin(43.25, 76.95, "p7", it) }
        val pin = call { module.getWidgetPin(it) } as ReadableMap
        assertEquals("p7", pin.getString("id"))
        assertEquals(43.25, pin.getDouble("lat"), 1e-4)
        call { module.clearWidgetPin(it) }
        assertNull(call { module.getWidgetPin(it) })
        // Without a stored value, the distance reads 3 km.
        assertEquals(3.0, call { module.getWidgetDeliveryDistanceKm(it) })
        assertEquals(true, call { module.setWidgetDeliveryDistanceKm(12.0, it) })
        // 12 is read back as 10, and 8 as 6.
        assertEquals(10.0, call { module.getWidgetDeliveryDistanceKm(it) })
        assertEquals(true, call { module.setWidgetDeliveryDistanceKm(8.0, it) })
        assertEquals(6.0, call { module.getWidgetDeliveryDistanceKm(it) })
        // 6.4 resolves false because it reads as the 6 already stored.
        assertEquals(false, call { module.setWidgetDeliveryDistanceKm(6.4, it) })
    }

    @Test
    fun appearanceIsClamped() {
        call { module.setOverlayBgTransparency(120.0, it) }
        // Transparency 120 is clamped to 90.
        assertEquals(90.0, call { module.getOverlayBgTransparency(it) } as Double, 0.01)
        call { module.setOverlayTextSize(8.0, it) }
        // Text size is kept between 10 and 35: 8 becomes 10 and 50 becomes 35.
        assertEquals(10f, prefs.getFloat("text_size", 0f))
        call { module.setOverlayTextSize(50.0, it) }
        assertEquals(35f, prefs.getFloat("text_size", 0f))
    }

    @Test
    fun savedCoefficientsComeBackWithTheirTrend() {
        fun save(value: Double) = call {
            module.saveCoefficients(
                JavaOnlyMap.of(
                    "latitude", 43.2, "longitude", 76.9, "cached", false,
                    "coefficients", JavaOnlyArray.of(JavaOnlyMap.of("class", "econom", "coefficient", value)),
                ),
                it,
            )
        }
        assertEquals(true, save(1.4))
        // The read-back map uses "class" and "timestamp" instead of the stored classKey and
        // updatedAt.
        val map = call { module.getCoefficients(it) } as ReadableMap
        assertEquals(43.2, map.getDouble("latitude"), 0.0)
        assertFalse(map.getBoolean("cached"))
        assertTrue(map.getDouble("timestamp") > 0)
        val item = map.getArray("coefficients")!!.getMap(0)!!
        assertEquals("econom", item.getString("class"))
        assertEquals(1.4, item.getDouble("coefficient"), 0.0)
        // The display name is filled in even though the save did not send one.
        assertEquals("Эконом", item.getString("displayName"))
        save(1.9)
        // 1.4 then 1.9 gives trend 1; 1.9 then 1.2 gives -1.
        assertEquals(1, CoefficientStore.load(app)!!.coefficients.single().trend)
        save(1.2)
        assertEquals(-1, CoefficientStore.load(app)!!.coefficients.single().trend)
    }
}
