package widget

import android.content.SharedPreferences
import org.json.JSONArray

/** A served city: its slug, the names that mean it, and optionally its centre and radius. */
data class CityEntry(
    val slug: String,
    val aliases: List<String>,
    val latitude: Double?,
    val longitude: Double?,
    val radiusKm: Double?,
)

/**
 * Reads the city directory kept in the overlay prefs under "city_directory": a JSON array of
 * {slug, aliases, latitude, longitude, radius_km}. Nothing stored, or unreadable data, gives an
 * empty list.
 */
class CityDirectory {
    fun load(prefs: SharedPreferences): List<CityEntry> {
        val raw = prefs.getString("city_directory", null) ?: return emptyList()
        return try {
            val array = JSONArray(raw)
            (0 until array.length()).map { i ->
                val city = array.getJSONObject(i)
                val aliases = city.optJSONArray("aliases") ?: JSONArray()
                CityEntry(
                    slug = city.getString("slug"),
                    aliases = (0 until aliases.length()).map { aliases.getString(it) },
                    latitude = city.optDouble("latitude").takeUnless { it.isNaN() },
                    longitude = city.optDouble("longitude").takeUnless { it.isNaN() },
                    radiusKm = city.optDouble("radius_km").takeUnless { it.isNaN() },
                )
            }
        } catch (_: Exception) {
            emptyList()
        }
    }
}
