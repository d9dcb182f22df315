package com.torranix.KazKef

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.view.accessibility.AccessibilityEvent

/**
 * Accessibility service of the price-before-accept feature. While connected, overlay windows are
 * placed through it (OverlayWindowHost).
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

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}
}
