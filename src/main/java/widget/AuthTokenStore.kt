package widget

import android.content.Context

/**
 * Keeps the JS side's auth token for the overlay's requests. An empty string means logged out.
 */
object AuthTokenStore {
    private const val PREFS = "overlay_prefs"
    private const val KEY = "auth_token"

    fun getToken(ctx: Context): String =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "") ?: ""

    fun save(ctx: Context, token: String) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, token).apply()
    }
}
