package widget

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.Looper

/**
 * The lowest version code the server still accepts, set from JS. While the installed app is below
 * it, the overlay asks for an update instead of fetching.
 */
object RequiredVersionStore {
    private const val PREFS = "required_version_prefs"
    private const val KEY = "required_version_code"
    private val mainHandler = Handler(Looper.getMainLooper())
    @Volatile private var lastAnswer: Boolean? = null

    fun setRequiredVersion(ctx: Context, versionCode: Long) {
        prefs(ctx).edit().putLong(KEY, versionCode).apply()
    }

    fun isUpdateRequired(ctx: Context): Boolean =
        (prefs(ctx).getLong(KEY, 0L) > installedVersionCode(ctx)).also { lastAnswer = it }

    /** Calls onChange on the main thread after the requirement changes; keep the listener. */
    fun registerListener(ctx: Context, onChange: () -> Unit): SharedPreferences.OnSharedPreferenceChangeListener {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == KEY) mainHandler.post(onChange)
        }
        prefs(ctx).registerOnSharedPreferenceChangeListener(listener)
        return listener
    }

    fun unregisterListener(ctx: Context, listener: SharedPreferences.OnSharedPreferenceChangeListener?) {
        if (listener != null) prefs(ctx).unregisterOnSharedPreferenceChangeListener(listener)
    }

    /** Drops a requirement the installed app meets; onChange runs when the answer changes. */
    fun refreshIfNeeded(ctx: Context, onChange: () -> Unit) {
        val before = lastAnswer
        val required = prefs(ctx).getLong(KEY, 0L)
        if (required > 0L && installedVersionCode(ctx) >= required) prefs(ctx).edit().remove(KEY).apply()
        if (before != null && before != isUpdateRequired(ctx)) mainHandler.post(onChange)
    }

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun installedVersionCode(ctx: Context): Long = try {
        val info = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode
        else @Suppress("DEPRECATION") info.versionCode.toLong()
    } catch (_: Exception) {
        Long.MAX_VALUE
    }
}
