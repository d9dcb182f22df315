package widget

import android.content.Context
import android.util.Log

/**
 * Writes overlay lifecycle and fetch events to logcat, and remembers whether the overlay is meant to
 * run: from "started" until "stop_requested" or "auth_removed".
 */
object EventLogger {
    private const val TAG = "KazKefEvents"
    private const val PREFS = "overlay_prefs"
    private const val KEY_ENABLED = "overlay_meant_to_run"

    fun record(ctx: Context, event: String, detail: String? = null, error: Boolean = false) {
        val line = if (detail == null) event else "$event $detail"
        if (error) Log.w(TAG, line) else Log.i(TAG, line)
        val enabled = when (event) {
            "started" -> true
            "stop_requested", "auth_removed" -> false
            else -> return
        }
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_ENABLED, enabled).apply()
    }

    fun recordHttp(ctx: Context, event: String, code: Int, error: Boolean) {
        record(ctx, event, "http=$code", error)
    }

    fun isOverlayEnabled(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ENABLED, false)
}
