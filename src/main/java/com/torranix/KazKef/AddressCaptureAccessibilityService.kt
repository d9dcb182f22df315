package com.torranix.KazKef

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.util.Log
import android.view.Display
import android.view.accessibility.AccessibilityEvent
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Accessibility service of the price-before-accept feature. While connected, overlay windows are
 * placed through it (OverlayWindowHost). While the price overlay is enabled, a window event from
 * another app makes it read a screenshot with OcrEngine; a new order's addresses become the route
 * request that JS reads with getAddressRouteRequest.
 */
class AddressCaptureAccessibilityService : AccessibilityService() {

    companion object {
        @Volatile private var instance: AddressCaptureAccessibilityService? = null

        /** Street-type words that mark an address when they stand next to a name. */
        private val streetMarkers = setOf(
            "ул", "улица", "пр-т", "проспект", "мкр", "микрорайон", "переулок", "бульвар", "шоссе",
            "көшесі", "даңғылы",
        )

        fun currentInstance(): AddressCaptureAccessibilityService? = instance

        fun isConnected(): Boolean = instance != null

        /** E.g. "ул. Абая 10" and "Абая көшесі 5" match; "ул 5" has no name and does not. */
        fun matchesAddress(text: String): Boolean {
            val words = text.lowercase().split(Regex("[\\s,]+")).map { it.trim('.') }.filter { it.isNotEmpty() }
            fun isName(word: String?) = word != null && word !in streetMarkers && word.count { it.isLetter() } >= 2
            return words.indices.any { i ->
                words[i] in streetMarkers && (isName(words.getOrNull(i - 1)) || isName(words.getOrNull(i + 1)))
            }
        }
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
        OverlayWindowHost.notifyListenersOnMain()
    }

    override fun onUnbind(intent: Intent?): Boolean {
        disconnect()
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        disconnect()
        super.onDestroy()
    }

    private fun disconnect() {
        if (instance !== this) return
        instance = null
        OverlayWindowHost.notifyListenersOnMain()
    }

    /** One screenshot at a time; events during a capture are dropped. */
    private val capturing = AtomicBoolean(false)
    @Volatile private var lastPickup: String? = null

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        val source = event?.packageName?.toString() ?: return
        if (source == packageName || !AddressDebugOverlayService.isEnabled(this)) return
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || !capturing.compareAndSet(false, true)) return
        try {
            takeScreenshot(Display.DEFAULT_DISPLAY, OcrEngine.executor, object : TakeScreenshotCallback {
                override fun onSuccess(screenshot: ScreenshotResult) {
                    try {
                        val buffer = screenshot.hardwareBuffer
                        // A hardware bitmap can't be read pixel by pixel, so OCR gets a copy.
                        val bitmap = Bitmap.wrapHardwareBuffer(buffer, screenshot.colorSpace)?.copy(Bitmap.Config.ARGB_8888, false)
                        buffer.close()
                        if (bitmap != null) capture(bitmap)
                    } catch (e: Exception) {
                        AddressDebugOverlayService.setLastError(this@AddressCaptureAccessibilityService, "Ошибка чтения экрана: ${e.javaClass.simpleName}")
                    } finally {
                        capturing.set(false)
                    }
                }

                override fun onFailure(errorCode: Int) {
                    Log.w("AddressCapture", "screenshot failed: $errorCode")
                    capturing.set(false)
                }
            })
        } catch (e: Exception) {
            capturing.set(false)
            AddressDebugOverlayService.setLastError(this, "Снимок экрана недоступен: ${e.javaClass.simpleName}")
        }
    }

    /** Runs on OcrEngine.executor: only the order-offer screen is read for addresses. */
    private fun capture(screen: Bitmap) {
        try {
            if (!OcrEngine.isSkipScreen(this, screen)) return
            val result = OcrEngine.recognizeOrder(this, screen) ?: return
            val pickup = result.pickup ?: return
            if (pickup == lastPickup) return
            lastPickup = pickup
            getSharedPreferences("address_debug_prefs", Context.MODE_PRIVATE).edit()
                .putLong("route_request_id", System.currentTimeMillis())
                .putString("route_status", "pending")
                .remove("route_message")
                .putString("pickup_address", pickup)
                .putString("destination_address", result.destination.orEmpty())
                .commit()
            AddressDebugOverlayService.refresh(this)
        } finally {
            screen.recycle()
        }
    }

    override fun onInterrupt() {}
}
