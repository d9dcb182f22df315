package com.torranix.KazKef

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

/**
 * Foreground service of the price-before-accept overlay. Its state lives in "address_debug_prefs",
 * next to the route that the capture service and JS write there.
 */
class AddressDebugOverlayService : Service() {

    companion object {
        private const val PREFS = "address_debug_prefs"

        @Volatile private var running = false

        private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        fun isRunning(@Suppress("UNUSED_PARAMETER") ctx: Context): Boolean = running

        fun isEnabled(ctx: Context): Boolean = prefs(ctx).getBoolean("enabled", false)

        fun setEnabled(ctx: Context, enabled: Boolean) {
            prefs(ctx).edit().putBoolean("enabled", enabled).apply()
        }

        fun setLastError(ctx: Context, message: String) {
            prefs(ctx).edit()
                .putString("last_error", message)
                .putLong("last_error_at", System.currentTimeMillis())
                .apply()
        }

        fun lastError(ctx: Context): String? = prefs(ctx).getString("last_error", null)

        fun lastErrorAt(ctx: Context): Long = prefs(ctx).getLong("last_error_at", 0L)

        fun lastHeartbeat(ctx: Context): Long = prefs(ctx).getLong("last_heartbeat", 0L)

        /** A blank city clears it. */
        fun setCity(ctx: Context, city: String?) {
            val value = city?.trim()?.takeIf { it.isNotEmpty() }
            prefs(ctx).edit().putString("route_city", value).apply()
        }

        fun markStopped() {
            running = false
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
