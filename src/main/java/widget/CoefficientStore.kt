/*
 * Keeps a single coefficient snapshot as one JSON string under one key in "overlay_prefs". save
 * reads the stored snapshot first, so each new item's trend compares with the value saved before
 * for the same classKey, and then replaces the whole string. load parses it back. Both methods are
 * synchronized on the object, so a save's read, compare and write steps cannot interleave with
 * another save or a load in the same process.
 */
package widget

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * The last coefficient snapshot, shared by the overlay service and the JS module through
 * "overlay_prefs", so each side sees what the other saved.
 */
object CoefficientStore {
    private const val PREFS = "overlay_prefs"
    private const val KEY = "coefficient_snapshot"

    /** Stores the snapshot; each item's trend is set against the value held for its class. */
    @Synchronized
    fun save(ctx: Context, snapshot: CoefficientSnapshot) {
        // Maps classKey to the prior coefficient. The map is empty when nothing is stored or the
        // stored JSON fails to parse, and every item then gets trend 0.
        val previous = load(ctx)?.coefficients?.associate { it.classKey to it.coefficient }.orEmpty()
        val items = JSONArray()
        for (item in snapshot.coefficients) {
            val old = previous[item.classKey]
            // The incoming item's own trend is ignored. For example, old 1.4 and new 1.9 give 1,
            // old 1.9 and new 1.2 give -1, and a class not stored before gets 0.
            items.put(
                JSONObject()
                    .put("classKey", item.classKey)
                    .put("coefficient", item.coefficient)
                    .put("displayName", item.displayName)
                    .put("trend", if (old == null) 0 else item.coefficient.compareTo(old).coerceIn(-1, 1)),
            )
        }
        val json = JSONObject()
            .put("latitude", snapshot.latitude)
            .put("longitude", snapshot.longitude)
            .put("cached", snapshot.cached)
            .put("updatedAt", snapshot.updatedAt)
            .put("coefficients", items)
        // commit blocks until written and returns success, which is not checked.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, json.toString()).commit()
    }

    @Synchronized
    fun load(ctx: Context): CoefficientSnapshot? {
        val raw = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null) ?: return null
        return try {
            val json = JSONObject(raw)
            val items = json.getJSONArray("coefficients")
            CoefficientSnapshot(
                latitude = json.getDouble("latitude"),
                longitude = json.getDouble("longitude"),
                coefficients = (0 until items.length()).map { i ->
                    val item = items.getJSONObject(i)
                    // optInt reads an entry saved without "trend" as 0.
                    CoefficientItem(
                        item.getString("classKey"),
                        item.getDouble("coefficient"),
                        item.getString("displayName"),
                        item.optInt("trend", 0),
                    )
                },
                cached = json.getBoolean("cached"),
                updatedAt = json.getLong("updatedAt"),
            )
        } catch (_: Exception) {
            // A missing key or malformed JSON gives null, never a partial snapshot.
            null
        }
    }
}
