/*
 * Checks the overlay's fetch timing, its fallback to cached prices on rate limiting, how
 * comparison values age, and how it resolves city names. Each test signs in, starts the overlay
 * and drives time with advance(). It then counts the events the overlay logged, such as
 * "request_started", or reads its rows. Counts are taken just before a step, so only the
 * difference that step makes is asserted.
 */
package com.torranix.KazKef

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import widget.CoefficientStore
import java.net.HttpURLConnection
import java.net.URL

/** The rules the overlay's fetching rests on: intervals, backoff, cached data, ages, city names. */
@RunWith(RobolectricTestRunner::class)
class OverlayRulesTest : OverlayHarness() {

    @Test
    fun subscriptionWithoutPremiumRefetchesEveryMinute() {
        signIn(plan = "KazkefStandard")
        startOverlay()
        // With a standard plan the next fetch is one minute away: none after advance(31), exactly
        // one more once advance(30) brings the total to 61.
        val before = events("request_started")
        advance(31)
        assertEquals(before, events("request_started"))
        advance(30)
        assertEquals(before + 1, events("request_started"))
    }

    @Test
    fun rateLimitedFetchKeepsCachedValuesBacksOffAndReportsAStall() {
        signIn(plan = "KazkefPremium")
        startOverlay()
        // The prices of the first successful fetch, used to check that the cached copy is left
        // untouched.
        val prices = CoefficientStore.load(app)!!.coefficients.map { it.coefficient }
        // Use up the token's request rate at the server.
        repeat(30) {
            val connection = URL("https://api.fares.example/api/v2/pricing/route").openConnection() as HttpURLConnection
            // The server answers anything but POST with 405 before the rate check, so these
            // requests must be POSTs to count. The empty body still counts, because the rate is
            // recorded before the body is parsed.
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.outputStream.use { it.write("{}".toByteArray()) }
            // Reading the response code makes the request actually go out.
            connection.responseCode
            connection.disconnect()
        }
        advance(30)
        // This count already includes the fetch that was refused.
        val failed = events("request_started")
        val cached = CoefficientStore.load(app)!!
        assertTrue(cached.cached)
        assertEquals(prices, cached.coefficients.map { it.coefficient })
        assertTrue(rows().last().matches(Regex("\\d\\d:\\d\\d")))
        // Retry-After (about a minute) outlasts the 30 s premium interval.
        advance(31)
        assertEquals(failed, events("request_started"))
        // The second advance(31) passes the roughly 60 s Retry-After, so exactly one new request
        // starts.
        advance(31)
        assertEquals(failed + 1, events("request_started"))
        // No fresh prices for three backed-off intervals (up to 2 min each) is a stall.
        advance(300)
        assertTrue(events("updates_stalled") > 0)
    }

    @Test
    fun comparisonValuesAgeIntoAStarAndThenADash() {
        signIn(plan = "KazkefPremium")
        // Sets a comparison pin; without it the overlay would have no comparison values to age.
        call { module.setComparisonPin("{\"id\":\"m1\",\"lat\":43.3,\"lng\":76.95}", it) }
        startOverlay()
        fun ageBy(seconds: Long): List<String> {
            // Stamps the "econom" comparison value as fetched the given number of seconds ago;
            // advance(2) then lets the overlay redraw.
            val times = org.json.JSONObject().put("econom", System.currentTimeMillis() - seconds * 1000)
            prefs.edit().putString("comparison_times", times.toString()).commit()
            advance(2)
            return rows()
        }
        // At 50 s the value gets a trailing star and the legend row appears; at 100 s the value is
        // replaced by a dash.
        assertTrue(ageBy(50)[0].endsWith("*"))
        assertTrue(ageBy(50).contains("* Метка: последние данные"))
        assertTrue(ageBy(100)[0].endsWith("—"))
    }

    @Test
    fun cityNamesResolveThroughKazakhLettersAndTransliteration() {
        signIn(city = "Көкшетау")
        startOverlay()
        val before = events("request_started")
        // Changes the profile city to a spelling that the overlay must turn into a served city
        // before it can fetch.
        call { module.setProfileCity("Алматы қаласы", it) }
        module.pingOverlayFetchNow()
        // Robolectric only records started services, so the recorded intent is passed into the
        // running service by hand.
        service!!.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        advance(1)
        assertEquals(before + 1, events("request_started"))
        // Neither a failure nor an empty price list may follow, so the city has been resolved to
        // one the server serves.
        assertEquals(0, events("update_failed") + events("empty_prices"))
    }
}
