/*
 * Keeps a draggable floating window above other apps, runs as a foreground service, and fills the
 * window with per-class price coefficients fetched over HTTP. A main-thread loop posts a tick that
 * starts a worker thread. The worker gets coordinates from GPS or a saved pin and requests
 * passenger and courier classes as separate groups. It then merges the answers with the previous
 * values, saves a snapshot through CoefficientStore and posts renderOverlay, which rebuilds the
 * whole window from preferences and that snapshot. A generation counter, bumped under requestLock,
 * works with the screenOn flag to cancel work: screen-off and forced fetches bump it and cancel
 * tracked calls, and results that carry an older generation are dropped. Failures lengthen the
 * next interval through a streak counter and applyBackoff, while a 2 s poll redraws the window and
 * a 30 s watchdog reattaches it and reports stalls.
 */
package com.torranix.KazKef

import android.Manifest
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import widget.AuthTokenStore
import widget.CityDirectory
import widget.CityEntry
import widget.CoefficientItem
import widget.CoefficientSnapshot
import widget.CoefficientStore
import widget.DestinationPoint
import widget.EventLogger
import widget.R
import widget.RequiredVersionStore
import java.io.IOException
import java.io.InterruptedIOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * A started service, not a bound one: onCreate builds the window and starts the loops,
 * onStartCommand moves the service to the foreground and handles two action strings, and onDestroy
 * tears everything down.
 */
class OverlayService : Service() {

    companion object {
        private const val TAG = "OverlayService"
        private const val PREFS = "overlay_prefs"
        /** The foreground notification's id; AppUpdatedReceiver posts under it too. */
        const val OVERLAY_NOTIFICATION_ID = 1001
        /**
         * Keys accepted under taxi access; with taxi access and no explicit selection,
         * buildClassesJson sends this whole list in this order.
         */
        private val TAXI_CLASSES = listOf("econom", "business", "comfortplus", "vip", "premier")
        /**
         * Keys accepted under delivery access; they are split off from passenger requests, fetched
         * at GPS coordinates with a destination point, and shown with only the main column.
         */
        private val COURIER_CLASSES = listOf("courier", "express")

        @Volatile private var running: Boolean = false

        /**
         * Answers only from the in-memory flag, so in a fresh process it reports false until an
         * instance runs onCreate; the context argument is not read.
         */
        fun isRunning(@Suppress("UNUSED_PARAMETER") ctx: Context): Boolean = running

        /**
         * Keeps the in-memory flag and the stored overlay_running preference in step; apply writes
         * asynchronously, and any exception is swallowed so the lifecycle callback that calls this
         * carries on.
         */
        fun setRunning(ctx: Context, value: Boolean) {
            running = value
            try {
                ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("overlay_running", value)
                    .apply()
            } catch (_: Exception) {}
        }

        /**
         * Uses the same channel id that createNotificationChannel registers on Android O and
         * later; low priority, ongoing, silent and alert-once, so the startForeground call in each
         * onStartCommand does not alert the user again.
         */
        fun buildForegroundNotification(context: Context): Notification {
            return NotificationCompat.Builder(context, "OverlayServiceChannel")
                .setContentTitle("FareWatch")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .setSilent(true)
                .setOnlyAlertOnce(true)
                .setSound(null)
                .build()
        }
    }

    /**
     * Set each time executeTrackedRequest starts a call and cleared by pauseFetching; the stall
     * watchdog reports only while it is true, so time with the screen off is not counted as a
     * stall.
     */
    @Volatile private var fetchActive = false
    /**
     * elapsedRealtime of the last time a fresh, non-empty snapshot was drawn into an attached
     * window, written by updateDiagnostics; onCreate and screen resume also reset it so time spent
     * paused does not look like a stall.
     */
    @Volatile private var lastViewUpdateMs = 0L
    /**
     * Interval most recently posted by scheduleNextFetch; the watchdog allows three of these
     * before it reports that updates stalled.
     */
    @Volatile private var refreshIntervalMs = 300_000L

    /**
     * Main-thread handler for the stall watchdog; onDestroy clears it with
     * removeCallbacksAndMessages, which is the only thing that stops the watchdog from reposting
     * itself.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Listener returned by RequiredVersionStore.registerListener in onCreate, kept so onDestroy
     * can unregister the same instance.
     */
    private var prefsListener: SharedPreferences.OnSharedPreferenceChangeListener? = null

    /**
     * Runs every 30 s on the main thread. The stall threshold is the larger of 2 min and three
     * refresh intervals: a 60 s interval gives 180 s and a 30 s interval gives 120 s. Separately,
     * it rebuilds the window whenever no layout exists and the service is not destroyed. That also
     * retries after attachOverlay's own retry chain has run out.
     */
    private val stallWatchdog = object : Runnable {
        override fun run() {
            val now = SystemClock.elapsedRealtime()
            if (isScreenInteractive() && fetchActive && lastViewUpdateMs > 0L &&
                now - lastViewUpdateMs > maxOf(120_000L, refreshIntervalMs * 3)
            ) {
                EventLogger.record(this@OverlayService, "updates_stalled", null, true)
            }
            if (overlayLayout == null && !destroyed) attachOverlay(0)
            handler.postDelayed(this, 30_000L)
        }
    }

    /**
     * Root view of the floating window; it is null while detached or after a failed attach, which
     * the watchdog and renderOverlay both check.
     */
    private var overlayLayout: LinearLayout? = null
    private var windowManager: WindowManager? = null
    /**
     * Window parameters for overlayLayout; the touch handler changes x and y in place and pushes
     * them back with updateViewLayout.
     */
    private var params: WindowManager.LayoutParams? = null
    /**
     * Target that created the current window; attachOverlay compares it with a fresh target to
     * decide whether the window must be rebuilt.
     */
    private var placement: OverlayWindowHost.OverlayTarget? = null
    /**
     * True only after addView succeeded; it is cleared before any rebuild so attachOverlay's early
     * return cannot fire on a half-built window.
     */
    private var overlayAttached = false
    /**
     * Set near the end of onDestroy; attachOverlay checks it so a pending retry or watchdog run
     * cannot add a window after teardown.
     */
    private var destroyed = false
    /**
     * uptimeMillis of the first placement event in the current debounce burst, or 0 when no burst
     * is open.
     */
    private var debounceStart: Long = 0L

    /**
     * A single stored lambda, so onDestroy can remove exactly the instance that onCreate
     * registered with OverlayWindowHost.
     */
    private val overlayCallback: () -> Unit = { scheduleOverlayRefresh() }

    // Debounces placement changes and retries overlay attachment
    private val uiHandler = Handler(Looper.getMainLooper())

    /**
     * Raw screen coordinates of the finger at ACTION_DOWN; ACTION_MOVE offsets the window by the
     * distance from here.
     */
    private var touchRawX = 0f
    private var touchRawY = 0f
    /**
     * Window x and y at ACTION_DOWN: the base that drag offsets are added to and the reference
     * point for tap detection.
     */
    private var layoutStartX = 0
    private var layoutStartY = 0
    /**
     * Wall-clock time of ACTION_DOWN, compared with tapMaxDurationMs on release.
     */
    private var touchDownTime = 0L
    /**
     * A release counts as a tap only if it comes within 250 ms of the press and the window moved
     * less than tapSlopPx (12 px) on each axis.
     */
    private val tapMaxDurationMs = 250L
    private val tapSlopPx = 12

    /**
     * Starts true, so until the first worker clears it, renderOverlay shows the loading
     * placeholder and green text; workers set it while running, and every worker's finally resets
     * it.
     */
    @Volatile private var fetchInProgress = true

    /**
     * Non-null only between startPolling and stopPolling.
     */
    private var pollHandler: Handler? = null
    private var pollRunnable: Runnable? = null
    /**
     * Non-null while the fetch loop exists; rescheduleNextFetch treats a null pair as a stopped
     * loop and restarts it.
     */
    private var fetchHandler: Handler? = null
    private var fetchRunnable: Runnable? = null

    /**
     * Guards generation bumps, activeCalls and the check-and-create step in executeTrackedRequest,
     * so a call cannot be registered after pauseFetching or forceFetchOnce has cancelled the
     * others.
     */
    private val requestLock = Any()
    /**
     * Every fetch and preview captures this value when it starts; pauseFetching and forceFetchOnce
     * increment it, after which results carrying the old value are discarded and new requests with
     * it are refused.
     */
    @Volatile private var generation = 0L
    @Volatile private var screenOn = false
    /**
     * OkHttp calls currently executing; the set is iterated under requestLock to cancel them all.
     */
    private val activeCalls = LinkedHashSet<Call>()

    /**
     * Created on first use with a 25 s whole-call timeout; comparison and diagnostics requests
     * derive shorter-timeout clients from it with newBuilder, which shares its connection pool.
     */
    private val defaultClient: OkHttpClient by lazy { createHttpClient() }

    /**
     * Length of the current failure streak; onFetchResult increments and resets it, and
     * applyBackoff reads it.
     */
    private val attemptCount = AtomicInteger(0)
    /**
     * Delay from the last 429 or 5xx Retry-After header, in ms; it is reset to 0 on a successful
     * fetch.
     */
    @Volatile private var retryAfterMs = 0L
    private var screenReceiver: BroadcastReceiver? = null

    /**
     * Reloaded from preferences on every resolveCitySlug call; its entries feed both alias lookup
     * and mergeCityCenters.
     */
    private val cityDirectory = CityDirectory()
    /**
     * Written by resolveCitySlug, which runs on worker threads, and read by the lookups that
     * follow in the same fetch.
     */
    private var cityEntries = emptyList<CityEntry>()
    /**
     * Built-in fallback from normalized spellings to slugs. Keys must already be in
     * normalizeCityName's output form, lowercase with no spaces or punctuation, or they can never
     * match.
     */
    private val cityAliases = mapOf(
        "almaty" to "almaty",
        "алматы" to "almaty",
        "алмаата" to "almaty",
        "алматыкаласы" to "almaty",
        "almaata" to "almaty",
        "astana" to "astana",
        "астана" to "astana",
        "нурсултан" to "astana",
        "nursultan" to "astana",
        "shymkent" to "shymkent",
        "шымкент" to "shymkent",
        "aqtobe" to "aktobe",
        "aktobe" to "aktobe",
        "актобе" to "aktobe",
        "актюбинск" to "aktobe",
        "karaganda" to "karaganda",
        "караганда" to "karaganda",
        "karagandy" to "karaganda",
        "atyrau" to "atyrau",
        "атырау" to "atyrau",
        "pavlodar" to "pavlodar",
        "павлодар" to "pavlodar",
        "kostanay" to "kostanay",
        "костанай" to "kostanay",
        "кызылорда" to "kyzylorda",
        "kyzylorda" to "kyzylorda",
        "uralsk" to "uralsk",
        "oral" to "uralsk",
        "орал" to "uralsk",
        "semey" to "semey",
        "семей" to "semey",
        "taldykorgan" to "taldykorgan",
        "талдыкорган" to "taldykorgan",
        "taraz" to "taraz",
        "тараз" to "taraz",
        "turkestan" to "turkestan",
        "туркистан" to "turkestan",
        "turkistan" to "turkestan",
        "kokshetau" to "kokshetau",
        "коксетау" to "kokshetau",
        "aktau" to "aktau",
        "актау" to "aktau",
        "petropavlovsk" to "petropavlovsk",
        "петропавловск" to "petropavlovsk",
        "petropavl" to "petropavlovsk",
        "ekibastuz" to "ekibastuz",
        "экибастуз" to "ekibastuz",
        "temirtau" to "temirtau",
        "темиртау" to "temirtau",
    )
    /**
     * Built-in city centres with a radius in km; directory entries that carry coordinates and a
     * radius replace the matching slug in mergeCityCenters.
     */
    private val cityCenters = listOf(
        DestinationCity("almaty", 43.238949, 76.889709, 80.0),
        DestinationCity("astana", 51.169392, 71.449074, 80.0),
        DestinationCity("shymkent", 42.34174, 69.5901, 70.0),
        DestinationCity("aktobe", 50.28394, 57.16697, 80.0),
        DestinationCity("karaganda", 49.802826, 73.087463, 70.0),
        DestinationCity("atyrau", 47.116421, 51.883698, 70.0),
        DestinationCity("pavlodar", 52.287303, 76.967402, 70.0),
        DestinationCity("kostanay", 53.219847, 63.635423, 70.0),
        DestinationCity("uralsk", 51.227781, 51.386471, 70.0),
        DestinationCity("taraz", 42.8983, 71.3667, 65.0),
        DestinationCity("kokshetau", 53.283329, 69.383331, 60.0),
        DestinationCity("semey", 50.4116, 80.227, 65.0),
        DestinationCity("turkestan", 43.2973, 68.2517, 60.0),
        DestinationCity("taldykorgan", 45.01556, 78.373098, 60.0),
        DestinationCity("kyzylorda", 44.8488, 65.4823, 70.0),
    )

    /**
     * Maps lowercase Cyrillic letters to Latin spellings. resolveCityName applies it when no alias
     * matches directly; hard and soft signs become empty, and characters missing from the map pass
     * through unchanged.
     */
    private val transliterationMap = mapOf(
        'а' to "a", 'б' to "b", 'в' to "v", 'г' to "g", 'д' to "d", 'е' to "e",
        'ж' to "zh", 'з' to "z", 'и' to "i", 'й' to "y", 'к' to "k", 'л' to "l",
        'м' to "m", 'н' to "n", 'о' to "o", 'п' to "p", 'р' to "r", 'с' to "s",
        'т' to "t", 'у' to "u", 'ф' to "f", 'х' to "h", 'ц' to "ts", 'ч' to "ch",
        'ш' to "sh", 'щ' to "sch", 'ъ' to "", 'ы' to "y", 'ь' to "", 'э' to "e",
        'ю' to "yu", 'я' to "ya",
    )

    /**
     * Last accepted destination preview; it is read and written on the main thread and cleared
     * whenever its token, classes, expiry or eligibility no longer hold.
     */
    private var destinationCache: DestinationRow? = null
    /**
     * True from the moment a preview thread starts until applyDestinationPreview runs, so at most
     * one preview request is in flight.
     */
    private var destinationFetchInFlight = false
    /**
     * elapsedRealtime of the last preview start; it limits starts to one per 30 s whether or not
     * the previous one succeeded.
     */
    private var lastDestinationFetchMs = 0L

    /**
     * Separate client for previews, with a 15 s call timeout.
     */
    private val previewClient: OkHttpClient = OkHttpClient.Builder()
        .callTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * City centre and radius used for bearing and destination-point calculations.
     */
    private data class DestinationCity(
        val slug: String,
        val latitude: Double,
        val longitude: Double,
        val radiusKm: Double,
    )

    /**
     * A preview result together with the token and class JSON it was fetched for, so a later
     * change to either invalidates it; expiresAt is on the elapsedRealtime clock, and values maps
     * class keys to price strings.
     */
    private data class DestinationRow(
        val token: String,
        val classes: String,
        val values: Map<String, String>,
        val expiresAt: Long,
    )

    private fun createHttpClient(): OkHttpClient {
        return OkHttpClient.Builder()
            .callTimeout(25, TimeUnit.SECONDS)
            .build()
    }

    private fun getHttpClient(): OkHttpClient = defaultClient

    // Intentionally a no-op.
    private fun logDebug(@Suppress("UNUSED_PARAMETER") msg: String) {}

    /**
     * Tries three sources in order: a fresh fix, blocking for up to 5 s; then a last-known fix no
     * older than 2 min; then the newest last-known fix of any age. It returns null only if all
     * three fail, for example without location permission.
     */
    private fun resolveGpsLocation(): Location? {
        val fresh = fetchFreshLocation(5_000L)
        if (fresh != null) {
            logDebug("getLocationForGpsMode using fresh ${describeLocation(fresh)}")
            return fresh
        }
        val recent = findLastKnownLocation(120_000L)
        if (recent != null) {
            logDebug("getLocationForGpsMode using recent lastKnown ${describeLocation(recent)}")
            return recent
        }
        val fallback = findLastKnownLocation(null)
        logDebug("getLocationForGpsMode using fallback lastKnown ${describeLocation(fallback)}")
        return fallback
    }

    /**
     * Compares the cached fixes of the GPS and network providers and keeps the one with the later
     * fix time. A null maxAgeMs skips the age test; otherwise a fix 150 s old with maxAgeMs 120
     * 000 gives null. Without fine or coarse permission it returns null before touching the
     * providers, and any exception is logged and turned into null.
     */
    private fun findLastKnownLocation(maxAgeMs: Long?): Location? {
        return try {
            val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val hasFine = ContextCompat
                .checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            val hasCoarse = ContextCompat
                .checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
            if (!hasFine && !hasCoarse) return null

            val gpsLoc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            val networkLoc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            val newest = listOfNotNull(gpsLoc, networkLoc).maxByOrNull { it.time }
            if (newest == null) return null

            val ageMs = System.currentTimeMillis() - newest.time
            logDebug("getLastKnownLocationSafe newest=${describeLocation(newest)} maxAgeMs=$maxAgeMs")
            if (maxAgeMs != null && ageMs > maxAgeMs) return null
            newest
        } catch (e: Exception) {
            Log.w(TAG, "Failed to get last known location", e)
            null
        }
    }

    private fun describeLocation(location: Location?): String {
        if (location == null) return "null"
        val ageMs = System.currentTimeMillis() - location.time
        return "provider=${location.provider}, lat=${location.latitude}, lon=${location.longitude}, ageMs=$ageMs, accuracy=${location.accuracy}"
    }

    /**
     * The selection is stored as a JSON array string. Null, empty or malformed input all give an
     * empty set, which buildClassesJson treats as no explicit selection rather than as nothing
     * selected.
     */
    private fun loadSelectedClasses(prefs: SharedPreferences): Set<String> {
        val raw = prefs.getString("selected_classes", null)
        return if (raw.isNullOrEmpty()) {
            emptySet()
        } else {
            try {
                val arr = JSONArray(raw)
                (0 until arr.length()).map { arr.getString(it) }.toSet()
            } catch (e: Exception) {
                Log.w(TAG, "Failed to parse selected widget classes", e)
                emptySet()
            }
        }
    }

    /**
     * Snaps the stored distance to the nearest allowed step; minByOrNull keeps the first of
     * equally close candidates, so 8 gives 6 rather than 10, and 7 gives 6. The default is 3.
     */
    private fun loadDeliveryDistanceKm(prefs: SharedPreferences): Double {
        val raw = prefs.getFloat("widget_delivery_distance_km", 3f).toDouble()
        val allowed = listOf(3.0, 6.0, 10.0, 15.0)
        return allowed.minByOrNull { kotlin.math.abs(it - raw) } ?: 3.0
    }

    /**
     * Case-insensitive substring test for the word account in Russian or English;
     * fetchGroupCoefficients uses it to accept an error answer as a real answer.
     */
    private fun isAccountError(error: String): Boolean {
        return error.contains("аккаунт", ignoreCase = true) || error.contains("account", ignoreCase = true)
    }

    /**
     * The service's own screenOn flag and PowerManager must both agree. The flag is checked first,
     * so after pauseFetching everything reads as not interactive even if PowerManager still
     * reports interactive.
     */
    private fun isScreenInteractive(): Boolean {
        if (!screenOn) return false
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        return pm.isInteractive
    }

    /**
     * Premium is detected here from the plan title alone, while the subscription flag picks the
     * middle tier. In GPS mode: premium 30 s, subscribed 60 s, otherwise 300 s; in pin mode: 30 s,
     * 60 s, 120 s. So a free user waits five minutes in GPS mode and two with a pin.
     */
    private fun getBaseIntervalMs(useGps: Boolean, prefs: SharedPreferences): Long {
        val hasSub = prefs.getBoolean("has_active_subscription", false)
        val planTitle = prefs.getString("subscription_plan_title", "FareWatchFree") ?: "FareWatchFree"
        val isPremium = planTitle.lowercase(Locale.ROOT).contains("premium")
        return when {
            useGps && isPremium -> 30_000L
            useGps && hasSub -> 60_000L
            useGps -> 300_000L
            isPremium -> 30_000L
            hasSub -> 60_000L
            else -> 120_000L
        }
    }

    /**
     * Requires both the active-subscription flag and the word premium in the plan title; it gates
     * destination previews and the comparison column.
     */
    private fun hasPremiumSubscription(prefs: SharedPreferences): Boolean {
        if (!prefs.getBoolean("has_active_subscription", false)) return false
        val planTitle = prefs.getString("subscription_plan_title", "") ?: ""
        return planTitle.lowercase(Locale.ROOT).contains("premium")
    }

    /**
     * The coordinates are not used: the slug always comes from the profile_city preference. The
     * directory is reloaded into cityEntries first, so mergeCityCenters sees the same entries. An
     * unresolvable city throws IllegalStateException, which during a fetch escapes
     * fetchGroupCoefficients and ends the worker as a failure; refreshComparison catches it
     * itself.
     */
    private fun resolveCitySlug(
        @Suppress("UNUSED_PARAMETER") lat: Double,
        @Suppress("UNUSED_PARAMETER") lon: Double,
        prefs: SharedPreferences,
    ): String {
        cityEntries = cityDirectory.load(prefs)
        return resolveCityName(prefs.getString("profile_city", null))
            ?: throw IllegalStateException("Choose a supported city in the profile")
    }

    /**
     * Lookup order: directory aliases normalized the same way, then the built-in map, then the
     * built-in map with the transliterated name. Example: Уральск normalizes to уральск, misses
     * both lookups, is transliterated letter by letter to uralsk, and resolves to uralsk.
     */
    private fun resolveCityName(raw: String?): String? {
        val normalized = normalizeCityName(raw) ?: return null
        cityEntries.firstOrNull { entry -> entry.aliases.any { normalizeCityName(it) == normalized } }?.let { return it.slug }
        cityAliases[normalized]?.let { return it }
        val transliterated = buildString {
            for (ch in normalized) append(transliterationMap[ch] ?: ch)
        }
        return cityAliases[transliterated]
    }

    /**
     * Folds case, Kazakh letters and a few accented Latin letters onto plain letters, then removes
     * the words for city and region in several spellings. Last, it drops whitespace and every
     * character outside a-z, а-я and digits. The folding must come first, because ё and the Kazakh
     * letters lie outside а-я and the last step would delete them. Example: Алматы қаласы becomes
     * алматы каласы, then loses каласы and the space to end as алматы. Blank input, or a result
     * with nothing left, gives null.
     */
    private fun normalizeCityName(value: String?): String? {
        val text = value?.takeIf { it.isNotBlank() }?.trim()?.lowercase(Locale.ROOT) ?: return null
        return text
            .replace('ё', 'е')
            .replace('қ', 'к')
            .replace('ғ', 'г')
            .replace(Regex("[\u04b1\u04af\u04f1\u045e]"), "\u0443")
            .replace('ä', 'a')
            .replace('ö', 'o')
            .replace('ü', 'u')
            .replace('\u04d9', '\u0430')
            .replace('\u0456', '\u0438')
            .replace('\u04e9', '\u043e')
            .replace('\u04bb', '\u0445')
            .replace(Regex("город", setOf(RegexOption.IGNORE_CASE)), "")
            .replace(Regex("қаласы|каласы|kalasy", setOf(RegexOption.IGNORE_CASE)), "")
            .replace(Regex("область|облысы|облыс", setOf(RegexOption.IGNORE_CASE)), "")
            .replace(Regex("\\s+"), "")
            .replace(Regex("[^a-zа-я0-9]"), "")
            .takeIf { it.isNotBlank() }
    }

    /**
     * Initial great-circle bearing from the point to the city centre, in degrees clockwise from
     * north, normalized to 0..360 by adding 360 before the modulo. It is null when the slug is
     * unknown or the point is within 2 km of the centre. Example: a point due south on the same
     * meridian gives deltaLambda 0, y 0 and a positive x, so 0 degrees.
     */
    private fun computeBearingToCity(lat: Double, lon: Double, citySlug: String): Double? {
        val city = mergeCityCenters().firstOrNull { it.slug == citySlug } ?: return null
        val distance = haversineKm(lat, lon, city.latitude, city.longitude)
        if (distance < 2.0) return null
        val phi1 = Math.toRadians(lat)
        val phi2 = Math.toRadians(city.latitude)
        val deltaLambda = Math.toRadians(city.longitude - lon)
        val y = sin(deltaLambda) * cos(phi2)
        val x = cos(phi1) * sin(phi2) - sin(phi1) * cos(phi2) * cos(deltaLambda)
        return (Math.toDegrees(atan2(y, x)) + 360.0) % 360.0
    }

    /**
     * Haversine distance on a sphere of radius 6371 km; one degree of latitude comes out at about
     * 111.2 km, which computeDestinationPoint rounds to 111.
     */
    private fun haversineKm(aLat: Double, aLon: Double, bLat: Double, bLon: Double): Double {
        val dLat = degToRad(bLat - aLat)
        val dLon = degToRad(bLon - aLon)
        val lat1 = degToRad(aLat)
        val lat2 = degToRad(bLat)
        val sinLat = sin(dLat / 2)
        val sinLon = sin(dLon / 2)
        val h = sinLat * sinLat + sinLon * sinLon * cos(lat1) * cos(lat2)
        return 2.0 * atan2(sqrt(h), sqrt(1 - h)) * 6371.0
    }

    private fun degToRad(degrees: Double): Double = degrees * Math.PI / 180.0

    /**
     * Explicit selections are kept only where the matching access flag allows them; with no
     * selection, taxi access wins even when delivery access is also granted. Null means nothing is
     * allowed, and callers treat it as access unavailable. Example: a selection of econom and
     * courier with delivery access only gives an array holding just courier. The string depends
     * only on preferences, so callers compare it with earlier results to detect a changed
     * selection.
     */
    private fun buildClassesJson(prefs: SharedPreferences): String? {
        val selected = loadSelectedClasses(prefs)
        val hasTaxiAccess = prefs.getBoolean("taxi_access", false)
        val hasCourierAccess = prefs.getBoolean("delivery_access", false)
        val allowedClasses = when {
            selected.isNotEmpty() -> selected.filter { cls ->
                (hasTaxiAccess && cls in TAXI_CLASSES) || (hasCourierAccess && cls in COURIER_CLASSES)
            }
            hasTaxiAccess && hasCourierAccess -> TAXI_CLASSES
            hasTaxiAccess -> TAXI_CLASSES
            hasCourierAccess -> COURIER_CLASSES
            else -> emptyList()
        }
        if (allowedClasses.isEmpty()) return null
        return JSONArray(allowedClasses).toString()
    }

    /**
     * Directory entries with latitude, longitude and radius all present override built-ins with
     * the same slug; incomplete entries are skipped and the built-in stays. Overrides are appended
     * after the remaining built-ins.
     */
    private fun mergeCityCenters(): List<DestinationCity> {
        val merged = cityEntries.mapNotNull { entry ->
            val slug = entry.slug
            val lat = entry.latitude ?: return@mapNotNull null
            val lon = entry.longitude ?: return@mapNotNull null
            val radius = entry.radiusKm ?: return@mapNotNull null
            DestinationCity(slug, lat, lon, radius)
        }
        return cityCenters.filter { old -> merged.none { it.slug == old.slug } } + merged
    }

    /**
     * Flat offset of distanceKm from the point along the bearing toward the city centre, or along
     * 45 degrees when there is no bearing. A degree of latitude is taken as 111 km, and a degree
     * of longitude as 111 km times cos(latitude), floored at 0.2 to keep the divisor away from
     * zero. Example: 3 km at 45 degrees and latitude 60 moves 3/111 × 0.707 ≈ 0.019 degrees north
     * and 3/(0.5 × 111) × 0.707 ≈ 0.038 degrees east.
     */
    private fun computeDestinationPoint(lat: Double, lon: Double, citySlug: String, distanceKm: Double): DestinationPoint {
        val bearing = computeBearingToCity(lat, lon, citySlug) ?: 45.0
        val angle = Math.toRadians(bearing)
        val latRad = Math.toRadians(lat)
        val deltaLat = distanceKm / 111.0 * cos(angle)
        val deltaLon = distanceKm / (cos(latRad).coerceAtLeast(0.2) * 111.0) * sin(angle)
        return DestinationPoint(lat + deltaLat, lon + deltaLon)
    }

    /**
     * Called from every renderOverlay: it checks the cache and, when allowed, starts a background
     * preview. A preview needs the screen on, the destination setting and premium. A changed token
     * or class set drops the old row at once. Starts are limited to one per 30 s, need a token,
     * and use only the non-courier classes.
     */
    private fun refreshDestinationCache(prefs: SharedPreferences) {
        if (!isScreenInteractive()) return
        if (!prefs.getBoolean("destination_enabled", false) || !hasPremiumSubscription(prefs)) {
            destinationCache = null
            return
        }
        val token = AuthTokenStore.getToken(this)
        val classesJson = buildClassesJson(prefs) ?: "[]"
        val cache = destinationCache
        if (cache != null && (cache.token != token || cache.classes != classesJson)) {
            destinationCache = null
        }
        val now = SystemClock.elapsedRealtime()
        // Throttle and guards; returning here leaves any still-valid cache in place for
        // currentDestinationRow to check.
        if (destinationFetchInFlight || now - lastDestinationFetchMs < 30_000L || token.isEmpty()) return

        // Courier classes are never sent to the preview endpoint; a courier-only selection clears
        // the cache and stops.
        val originalArr = JSONArray(classesJson)
        val filteredArr = JSONArray()
        for (i in 0 until originalArr.length()) {
            if (originalArr.getString(i) !in COURIER_CLASSES) filteredArr.put(originalArr.getString(i))
        }
        if (filteredArr.length() == 0) {
            destinationCache = null
            return
        }

        // The flag and timestamp are set before the thread starts; the flag is cleared only by
        // applyDestinationPreview, which the worker's finally always posts.
        destinationFetchInFlight = true
        lastDestinationFetchMs = now
        // The captured generation lets applyDestinationPreview and executeTrackedRequest reject
        // the result if the screen went off or a forced fetch ran in the meantime.
        val gen = generation
        Thread {
            fetchDestinationPreview(filteredArr, token, gen, classesJson, now, prefs)
        }.start()
    }

    /**
     * Runs on its own thread. It keeps only tariffs whose coefficient_price is a plain decimal
     * number, and builds a row only when the answer's state is active and at least one price
     * survived. Anything else, including HTTP errors and exceptions, leaves row null, and the
     * result is always handed back to the main thread.
     */
    private fun fetchDestinationPreview(
        classes: JSONArray,
        token: String,
        gen: Long,
        classesJson: String,
        startedAt: Long,
        prefs: SharedPreferences,
    ) {
        var row: DestinationRow? = null
        try {
            val body = JSONObject().put("classes", classes).toString()
            val request = Request.Builder()
                .url("https://api.fares.example/api/v2/widgets/destination-preview")
                .header("Authorization", "Bearer $token")
                .post(body.toRequestBody("application/json".toMediaType()))
                .build()
            // Throws InterruptedIOException before sending if the generation changed or the screen
            // went off; the catch below absorbs it and row stays null.
            executeTrackedRequest(previewClient, request, gen).use { response ->
                if (response.isSuccessful) {
                    val root = JSONObject(response.body?.string() ?: "{}")
                    val tariffs = root.optJSONArray("tariffs") ?: JSONArray()
                    val values = LinkedHashMap<String, String>()
                    for (i in 0 until tariffs.length()) {
                        val tariff = tariffs.getJSONObject(i)
                        val price = tariff.optString("coefficient_price", "")
                        // Whole-string match: 1.5 and 12 pass, while 1,5, -1 and an empty string
                        // do not.
                        if (Regex("[0-9]+(?:\\.[0-9]+)?").matches(price)) {
                            values[tariff.getString("class_")] = price
                        }
                    }
                    if (root.optString("state") == "active" && values.isNotEmpty()) {
                        // The TTL is clamped to 0..45 s and counted from when the request started,
                        // not when it finished. ttl_seconds 60 gives 45 s; a missing ttl gives 0,
                        // so the row is already expired when currentDestinationRow checks it.
                        val expiresAt = startedAt + root.optInt("ttl_seconds", 0).coerceIn(0, 45) * 1000L
                        row = DestinationRow(token, classesJson, values, expiresAt)
                    }
                    Log.i(TAG, "destination_preview: state=${root.optString("state")} tariffs=${values.size}")
                } else {
                    Log.w(TAG, "destination_preview: http=${response.code}")
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "destination_preview: ${e.javaClass.simpleName}")
        } finally {
            val result = row
            // Posted unconditionally, so destinationFetchInFlight is cleared even after an
            // exception.
            Handler(Looper.getMainLooper()).post { applyDestinationPreview(result, gen, token, prefs, classesJson) }
        }
    }

    /**
     * Main-thread half of the preview. It drops the row unless the screen is still interactive,
     * the generation is unchanged, and the token and class JSON still equal what was requested.
     * The re-render it triggers calls refreshDestinationCache again, but the 30 s throttle set at
     * start keeps that from starting another request at once.
     */
    private fun applyDestinationPreview(
        row: DestinationRow?,
        gen: Long,
        token: String,
        prefs: SharedPreferences,
        classesJson: String,
    ) {
        destinationFetchInFlight = false
        destinationCache = if (row == null || !isScreenInteractive() || gen != generation ||
            AuthTokenStore.getToken(this) != token || buildClassesJson(prefs) != classesJson
        ) null else row
        renderOverlay()
    }

    /**
     * Returns the cached row only while it is unexpired and still matches the current token and
     * class JSON. In every other case, including the feature being off or premium lapsing, it
     * clears the cache and returns null.
     */
    private fun currentDestinationRow(prefs: SharedPreferences): DestinationRow? {
        if (prefs.getBoolean("destination_enabled", false) && hasPremiumSubscription(prefs)) {
            val cache = destinationCache ?: return null
            if (SystemClock.elapsedRealtime() < cache.expiresAt && cache.token == AuthTokenStore.getToken(this) &&
                cache.classes == buildClassesJson(prefs)
            ) return cache
            destinationCache = null
            return null
        }
        destinationCache = null
        return null
    }

    /**
     * Malformed class JSON falls back to four taxi classes; dest_lat and dest_lon are included
     * only when a destination is given, which happens only for courier requests.
     */
    private fun buildRequestJson(
        lat: Double,
        lon: Double,
        classesJson: String,
        citySlug: String,
        destination: DestinationPoint?,
    ): String {
        val classes = try {
            JSONArray(classesJson)
        } catch (_: Exception) {
            JSONArray("[\"econom\",\"business\",\"comfortplus\",\"vip\"]")
        }
        return JSONObject().apply {
            put("widget_platform", "android")
            put("lat", lat)
            put("lon", lon)
            put("city", citySlug)
            put("classes", classes)
            destination?.let {
                put("dest_lat", it.latitude)
                put("dest_lon", it.longitude)
            }
        }.toString()
    }

    /**
     * Debounces bursts of placement changes from OverlayWindowHost. The first event opens a burst,
     * and each event within 2 s of the burst's start replaces the pending rebuild with one 400 ms
     * later. Events 2 s or more after the start are ignored until the pending rebuild resets the
     * burst. Example: events at 0, 300 and 600 ms give one rebuild at 1000 ms.
     */
    private fun scheduleOverlayRefresh() {
        val now = SystemClock.uptimeMillis()
        val start = debounceStart
        if (start == 0L || now - start < 2_000L) {
            if (start == 0L) debounceStart = now
            // Clears every message on uiHandler, which also drops any pending attachOverlay retry;
            // the rebuild posted next starts a new chain at attempt 0.
            uiHandler.removeCallbacksAndMessages(null)
            uiHandler.postDelayed({ resetAndRefresh() }, 400L)
        }
    }

    private fun resetAndRefresh() {
        debounceStart = 0L
        attachOverlay(0)
    }

    /**
     * Rebuilds the window only when needed: if the current view is attached and the new target
     * uses the same mode and the same WindowManager, nothing changes. Otherwise it detaches the
     * old view and creates a new one. On failure it posts the next attempt after that attempt's
     * delay.
     */
    private fun attachOverlay(attempt: Int) {
        if (destroyed) return
        val nextPlacement = OverlayWindowHost.createOverlayTarget(this)
        val currentPlacement = placement
        val currentLayout = overlayLayout
        if (overlayAttached && currentLayout != null && currentLayout.isAttachedToWindow &&
            currentPlacement != null && currentPlacement.useAccessibility == nextPlacement.useAccessibility &&
            currentPlacement.windowManager == nextPlacement.windowManager
        ) return

        // Read before detaching, so a window that was hidden with GONE stays hidden after the
        // rebuild.
        val wasParked = currentLayout != null && currentLayout.visibility == View.GONE
        if (currentLayout != null) {
            // Both the old and the new target's managers are passed, because the existing view may
            // have been added through either.
            OverlayWindowHost.detachView(currentLayout, *listOfNotNull(currentPlacement?.windowManager, nextPlacement.windowManager).toTypedArray())
        }
        overlayLayout = null
        overlayAttached = false
        val added = createOverlay(forceAppOverlay = false)
        if (added && wasParked) overlayLayout?.visibility = View.GONE
        // attempt indexes retryDelays, so the chain makes one try per listed delay and then
        // stops.
        if (!added && attempt < OverlayWindowHost.retryDelays.size) {
            uiHandler.postDelayed({ attachOverlay(attempt + 1) }, OverlayWindowHost.retryDelays[attempt])
        }
    }

    /**
     * Builds the root layout, its window parameters and its touch handler, renders the content,
     * then adds the view through the chosen target's WindowManager. On any failure it removes the
     * partial view. When the failed target was the accessibility one, it tries once more with
     * forceAppOverlay true; that second call cannot recurse again, because forceAppOverlay skips
     * the fallback.
     */
    private fun createOverlay(forceAppOverlay: Boolean): Boolean {
        return try {
            // placement and windowManager are updated before anything can fail, so the catch block
            // detaches through the manager of the target just tried.
            val nextPlacement = if (forceAppOverlay) OverlayWindowHost.createWindowTarget(this) else OverlayWindowHost.createOverlayTarget(this)
            placement = nextPlacement
            windowManager = nextPlacement.windowManager

            overlayLayout = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                val bgAlpha = this@OverlayService.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getFloat("bg_alpha", 0.85f)
                background = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = 24f
                    // Alpha is the bg_alpha fraction scaled to 0..255: the default 0.85 gives 216.
                    setColor(Color.argb((bgAlpha * 255).toInt().coerceIn(0, 255), 0, 0, 0))
                }
                val horizontalPaddingPx = (5 * resources.displayMetrics.density).toInt()
                val verticalPaddingPx = (4 * resources.displayMetrics.density).toInt()
                setPadding(horizontalPaddingPx, verticalPaddingPx, horizontalPaddingPx, verticalPaddingPx)
                elevation = 8f
            }

            // WRAP_CONTENT lets the minimumWidth values set in renderOverlay size the window;
            // FLAG_NOT_FOCUSABLE keeps key input with the app underneath.
            params = WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                nextPlacement.type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT,
            ).apply {
                // With TOP|START gravity, x and y are offsets from the top-left corner, matching
                // the pos_x and pos_y values saved on release.
                gravity = Gravity.TOP or Gravity.START
                // Restore saved position
                val sp = this@OverlayService.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                x = sp.getInt("pos_x", 20)
                y = sp.getInt("pos_y", 100)
            }

            // Drag-to-move and tap-to-open touch handler
            overlayLayout?.setOnTouchListener { _, event ->
                val lp = params ?: return@setOnTouchListener false
                when (event.action) {
                    // Returning true for DOWN is required to receive the MOVE and UP events that
                    // follow.
                    MotionEvent.ACTION_DOWN -> {
                        touchRawX = event.rawX
                        touchRawY = event.rawY
                        layoutStartX = lp.x
                        layoutStartY = lp.y
                        touchDownTime = System.currentTimeMillis()
                        true
                    }
                    // The window follows the finger by the raw distance moved since DOWN;
                    // updateViewLayout errors, such as on a view already detached, are ignored.
                    MotionEvent.ACTION_MOVE -> {
                        lp.x = layoutStartX + (event.rawX - touchRawX).toInt()
                        lp.y = layoutStartY + (event.rawY - touchRawY).toInt()
                        try {
                            windowManager?.updateViewLayout(overlayLayout, lp)
                        } catch (_: Exception) {}
                        true
                    }
                    // Tap detection uses how far the window moved, which equals the finger offset
                    // at the last MOVE. For example, 5 px of drift released after 180 ms is a tap,
                    // while 20 px or 300 ms is a drag. CANCEL goes through the same test as UP.
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        val dx = Math.abs(lp.x - layoutStartX)
                        val dy = Math.abs(lp.y - layoutStartY)
                        val dt = System.currentTimeMillis() - touchDownTime
                        if (dx < tapSlopPx && dy < tapSlopPx && dt < tapMaxDurationMs) {
                            try {
                                val launch = packageManager.getLaunchIntentForPackage(packageName)
                                if (launch != null) {
                                    // NEW_TASK is required because startActivity is called from a
                                    // service context, not from an activity.
                                    launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                                    startActivity(launch)
                                }
                            } catch (e: Exception) {
                                Log.e(TAG, "Ошибка открытия приложения по тапу", e)
                            }
                        }
                        // The position is saved on every release, taps included, so the next
                        // createOverlay restores it.
                        try {
                            getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                                .putInt("pos_x", lp.x)
                                .putInt("pos_y", lp.y)
                                .apply()
                        } catch (_: Exception) {}
                        true
                    }
                    else -> false
                }
            }

            // Content is rendered before addView, so the window first appears with its content and
            // size rather than empty.
            renderOverlay()
            windowManager?.addView(overlayLayout, params)
            overlayAttached = true
            Log.i(TAG, "overlay added viaAccessibility=${nextPlacement.useAccessibility}")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Error creating overlay", e)
            val layoutToRemove = overlayLayout
            overlayLayout = null
            overlayAttached = false
            if (layoutToRemove != null) OverlayWindowHost.detachView(layoutToRemove, *listOfNotNull(windowManager).toTypedArray())
            if (!forceAppOverlay && placement?.useAccessibility == true) {
                return createOverlay(forceAppOverlay = true)
            }
            false
        }
    }

    private fun TextView.setTextSizeSp(sizeSp: Float) {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)
    }

    /**
     * Measures with the paint of a throwaway TextView set to the same sp size and weight as the
     * views being laid out, so measured widths match what is drawn.
     */
    private fun createMeasurePaint(service: OverlayService, sizeSp: Float, bold: Boolean): TextPaint {
        val view = TextView(service)
        view.setTextSizeSp(sizeSp)
        view.setTypeface(Typeface.DEFAULT, if (bold) Typeface.BOLD else Typeface.NORMAL)
        return view.paint
    }

    /**
     * The width is the widest line plus sidePx, capped at maxWidthDp when given, and it becomes
     * the overlay's minimum width including padding. Example: a widest line of 180 px with sidePx
     * 4 gives 184 px; a 200 dp cap at density 2 is 400 px, so 184 stays. When the cap is narrower
     * than a line, the TextView wraps that line within the capped width.
     */
    private fun addMessageBlock(
        sidePx: Int,
        overlay: LinearLayout,
        density: Float,
        lines: List<String>,
        sizeSp: Float,
        maxWidthDp: Float? = null,
    ) {
        val paint = createMeasurePaint(this, sizeSp, bold = true)
        var rowW = ceil(lines.maxOf { paint.measureText(it) }).toInt() + sidePx
        if (maxWidthDp != null) rowW = min(rowW, (maxWidthDp * density).toInt())
        overlay.minimumWidth = overlay.paddingLeft + rowW + overlay.paddingRight
        TextView(this).apply {
            text = lines.joinToString("\n")
            setTextSizeSp(sizeSp)
            setTextColor(Color.WHITE)
            setTypeface(typeface, Typeface.BOLD)
            gravity = Gravity.CENTER
        }.let { lines ->
            val linesLp = LinearLayout.LayoutParams(rowW, ViewGroup.LayoutParams.WRAP_CONTENT)
            linesLp.gravity = Gravity.CENTER_HORIZONTAL
            overlay.addView(lines, linesLp)
        }
    }

    /**
     * The main value always comes first. Courier rows get blanks for every other header, so their
     * cell count still equals the header count. For other rows, the comparison cell shows the
     * stored pin value only while it is under 90 s old, with a star after 45 s; the destination
     * cell shows that class's preview price. A missing value shows a dash. Example: a pin value 60
     * s old shows as 12*, and 100 s old as a dash.
     */
    private fun buildRowCells(
        headers: List<String>,
        showComparison: Boolean,
        comparisonTimes: JSONObject,
        comparisonValues: JSONObject,
        destination: DestinationRow?,
        classKey: String,
        mainValue: String,
    ): List<String> {
        val cells = mutableListOf(mainValue)
        if (classKey in COURIER_CLASSES) {
            // Courier rows only show the main value; the other columns stay blank
            for (i in 0 until headers.size - 1) cells.add("")
            return cells
        }
        if (showComparison) {
            // A class with no stored time gets 0 from optLong, so its age is the whole epoch time,
            // far over the limit, and it shows a dash.
            val ageMs = System.currentTimeMillis() - comparisonTimes.optLong(classKey, 0L)
            cells.add(
                if (classKey !in COURIER_CLASSES && ageMs in 0L until 90_000L && comparisonValues.has(classKey)) {
                    comparisonValues.optString(classKey) + (if (ageMs > 45_000L) "*" else "")
                } else "—"
            )
        }
        if (destination != null) {
            cells.add(destination.values[classKey] ?: "—")
        }
        return cells
    }

    /**
     * Each cell after the first is preceded by a fixed-width separator, which is left blank before
     * an empty cell. columnWidths is indexed by cell position, so it must have at least as many
     * entries as there are cells.
     */
    private fun buildCellsRow(
        separatorPx: Int,
        columnWidths: List<Int>,
        textSize: Float,
        textColor: Int,
        cells: List<String>,
    ): LinearLayout {
        val row = LinearLayout(this)
        row.orientation = LinearLayout.HORIZONTAL
        row.gravity = Gravity.CENTER_VERTICAL
        cells.forEachIndexed { index, cell ->
            if (index > 0) {
                val separator = TextView(this)
                separator.text = if (cell.isEmpty()) "" else "·"
                separator.setTextSizeSp(textSize)
                separator.isSingleLine = true
                separator.includeFontPadding = false
                separator.gravity = Gravity.CENTER
                separator.setTextColor(Color.parseColor("#AAAAAA"))
                row.addView(separator, LinearLayout.LayoutParams(separatorPx, ViewGroup.LayoutParams.WRAP_CONTENT))
            }
            val cellView = TextView(this)
            cellView.text = cell
            cellView.setTextSizeSp(textSize)
            cellView.isSingleLine = true
            cellView.includeFontPadding = false
            cellView.gravity = Gravity.CENTER
            cellView.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
            cellView.setTextColor(textColor)
            row.addView(cellView, LinearLayout.LayoutParams(columnWidths[index], ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        return row
    }

    /**
     * Rebuilds the whole window from scratch on each call: every 2 s from polling, after fetches
     * and previews, and on version changes or data-push events. It draws the logo, then exactly
     * one of the update notice, the empty-widget prompt, the price table with its footer, or a
     * placeholder. It also calls refreshDestinationCache, so rendering is what starts destination
     * previews.
     */
    private fun renderOverlay() {
        val overlay = overlayLayout ?: return
        // minimumWidth is reset because each branch below sets its own.
        overlay.removeAllViews()
        overlay.minimumWidth = 0

        val sp = getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        refreshDestinationCache(sp)

        val textSize = sp.getFloat("text_size", 14f)
        val bgAlpha = sp.getFloat("bg_alpha", 0.85f)
        val density = this.resources.displayMetrics.density
        val rowGapPx = (2 * density).toInt()

        // Apply saved background alpha (always black base)
        (overlayLayout?.background as? GradientDrawable)?.setColor(
            Color.argb((bgAlpha * 255).toInt().coerceIn(0, 255), 0, 0, 0)
        )

        // Text color: green when fetching, white when idle
        val textColor: Int = if (fetchInProgress) Color.parseColor("#4CAF50") else Color.WHITE

        // Logo at top of window
        val logoSizePx = (16 * this.resources.displayMetrics.density).toInt()
        ImageView(this@OverlayService).also { iv ->
            iv.setImageResource(R.drawable.logo)
            iv.scaleType = ImageView.ScaleType.FIT_CENTER
            iv.contentDescription = "FareWatch"
        }.let { iv ->
            val logoLp = LinearLayout.LayoutParams(logoSizePx, logoSizePx)
            logoLp.gravity = Gravity.CENTER_HORIZONTAL
            logoLp.bottomMargin = (2 * this.resources.displayMetrics.density).toInt()
            overlay.addView(iv, logoLp)
        }

        // The refresh callback re-renders once RequiredVersionStore has new data. While an update
        // is required, the notice replaces all other content, and the fetch loop also skips
        // fetching.
        RequiredVersionStore.refreshIfNeeded(this) { renderOverlay() }
        if (RequiredVersionStore.isUpdateRequired(this)) {
            val isKk = this@OverlayService.resources.configuration.locales[0].language == "kk"
            val updateLines = if (isKk) listOf("Қолданбаны", "жаңартыңыз") else listOf("Обновите", "приложение")
            val sizeSp = textSize.coerceAtLeast(12f)
            val updatePaint = createMeasurePaint(this@OverlayService, sizeSp, bold = true)
            val updateTextWidth = updateLines.maxOf { updatePaint.measureText(it) }
            // Example: lines measuring 90 and 110 px with rowGapPx 4 give a 114 px row, which,
            // plus padding, becomes the overlay's minimum width.
            val updateRowWidth = ceil(updateTextWidth).toInt() + rowGapPx
            overlay.minimumWidth = overlay.paddingLeft + updateRowWidth + overlay.paddingRight
            TextView(this@OverlayService).apply {
                text = updateLines.joinToString("\n")
                setTextSizeSp(sizeSp)
                setTextColor(Color.parseColor("#FFCE32"))
                setTypeface(typeface, Typeface.BOLD)
                gravity = Gravity.CENTER
            }.let { textView ->
                val textLp = LinearLayout.LayoutParams(updateRowWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
                textLp.gravity = Gravity.CENTER_HORIZONTAL
                overlay.addView(textView, textLp)
            }
            return
        }

        // Without GPS mode or a saved pin there is no location to fetch for, so the user gets a
        // prompt instead.
        val useGps = isGpsModeEnabled(sp)
        val noPin = sp.getString("widget_pin_id", null) == null
        if (!useGps && noPin) {
            addMessageBlock(
                rowGapPx, overlay, density,
                listOf("Виджет пуст.", "Выберите метку на карте", "или включите GPS в настройках."),
                textSize.coerceAtLeast(12f), 200f,
            )
            return
        }

        // The visible classes are the allowed ones from buildClassesJson, not the raw selection; a
        // stored snapshot that shares no class with them is treated as no data.
        val selectedClasses = JSONArray(buildClassesJson(sp) ?: "[]").let { arr ->
            (0 until arr.length()).map { arr.getString(it) }.toSet()
        }
        val data = CoefficientStore.load(this@OverlayService)
            ?.takeIf { snapshot -> snapshot.coefficients.any { it.classKey in selectedClasses } }

        if (data != null) {
            val classLetters = mapOf(
                "econom" to "Э", "business" to "К", "comfortplus" to "К+", "vip" to "Б",
                "premier" to "П", "courier" to "Кур", "express" to "Экс",
            )
            val classOrder = listOf("econom", "business", "comfortplus", "vip", "premier", "courier", "express")
            // Rows follow a fixed class order; a class missing from classOrder gets index -1 and
            // sorts first.
            val visible = if (selectedClasses.isEmpty()) data.coefficients else data.coefficients.filter { it.classKey in selectedClasses }
            val rows = visible.sortedBy { classOrder.indexOf(it.classKey) }

            var destination = currentDestinationRow(sp)
            // A preview that shares no class key with the visible rows is ignored, which also
            // hides its column and its footer marker.
            if (destination != null && rows.none { destination!!.values.containsKey(it.classKey) }) destination = null

            // The comparison column and the destination column are never both shown; the
            // destination wins.
            val showComparison = destination == null && hasPremiumSubscription(sp) &&
                sp.getString("comparison_pin", null) != null
            // Malformed stored JSON falls back to an empty object, so every comparison cell shows
            // a dash.
            val comparisonValues = try {
                JSONObject(sp.getString("comparison_values", "{}") ?: "{}")
            } catch (_: Exception) {
                JSONObject()
            }
            val comparisonTimes = try {
                JSONObject(sp.getString("comparison_times", "{}") ?: "{}")
            } catch (_: Exception) {
                JSONObject()
            }

            val isKk = this@OverlayService.resources.configuration.locales[0].language == "kk"
            // The header count fixes the number of cells in every row: one, plus one for
            // comparison, plus one for destination.
            val headers = mutableListOf(
                if (useGps) (if (isKk) "Мұнда" else "Здесь") else (if (isKk) "Белгі" else "Метка")
            )
            if (showComparison) headers.add(if (isKk) "Белгі" else "Метка")
            if (destination != null) headers.add("Б")

            // Fallback width for empty measurements: the text size in sp is used as dp, so 14 at
            // density 3 is 42 px.
            val emptyWidthPx = textSize * density
            val paint = createMeasurePaint(this, textSize, bold = true)
            val labelWidth = rows.maxOfOrNull { paint.measureText(classLetters[it.classKey] ?: it.displayName) }
            // The label column fits the widest class code plus 3 dp; for example, a widest label
            // of 40 px at density 2 gives 40 + 6 = 46 px.
            val labelColumnPx = ceil(labelWidth ?: emptyWidthPx).toInt() + (3 * density).toInt()
            // The trend column takes space only when some row has a nonzero trend, so the widget
            // is narrower when there are no trends.
            val trendColumnPx = if (rows.any { it.trend != 0 }) (0.8f * emptyWidthPx).toInt() else 0

            // Main values are rounded with Math.rint, which rounds halves to even: 1.5 shows 2,
            // and 2.5 also shows 2.
            val cells = rows.associate {
                it.classKey to buildRowCells(
                    headers, showComparison, comparisonTimes, comparisonValues, destination,
                    it.classKey, Math.rint(it.coefficient).toInt().toString(),
                )
            }
            // Each column fits its widest cell across all rows, plus rowGapPx.
            val columnWidths = headers.indices.map { index ->
                val widest = cells.values.maxOfOrNull { paint.measureText(it[index]) }
                ceil(widest ?: emptyWidthPx).toInt() + rowGapPx
            }
            val separatorPx = ceil(createMeasurePaint(this, textSize, bold = false).measureText(" · ")).toInt()
            // Example: two columns of 30 and 28 px with a 10 px separator give 30 + 28 + 10 = 68
            // px.
            val valuesWidthPx = columnWidths.sum() + (columnWidths.size - 1) * separatorPx
            val rowWidthPx = labelColumnPx + valuesWidthPx + trendColumnPx
            val timeWidthPx = ceil(paint.measureText("00:00")).toInt()
            // The minimum width also fits the footer time, so a narrow table does not squeeze it.
            overlay.minimumWidth = max(rowWidthPx, timeWidthPx) + overlay.paddingLeft + overlay.paddingRight

            for (item in rows) {
                val label = classLetters[item.classKey] ?: item.displayName
                val row = LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER
                    setPadding(0, 1, 0, 1)
                }
                val labelView = TextView(this).apply {
                    text = label
                    includeFontPadding = false
                    setTextSizeSp(textSize)
                    isSingleLine = true
                    setTextColor(textColor)
                    setTypeface(typeface, Typeface.BOLD)
                    gravity = Gravity.CENTER_VERTICAL or Gravity.START
                }
                row.addView(labelView, LinearLayout.LayoutParams(labelColumnPx, ViewGroup.LayoutParams.WRAP_CONTENT))

                val rowCells = cells.getValue(item.classKey)
                // The accessibility text pairs each header with its cell, joined by commas, and
                // skips the empty cells of courier rows.
                row.contentDescription = label + ": " + headers.zip(rowCells)
                    .filter { it.second.isNotEmpty() }
                    .joinToString(", ") { (header, value) -> "$header $value" }

                // Courier rows keep only the first column and pad the rest with an empty view
                val courierRow = item.classKey in COURIER_CLASSES && rowCells.size > 1
                // Courier rows lay out only their first cell, in a container as wide as the first
                // column. The spacer added below fills the rest of the values width, so the trend
                // arrow lines up with the other rows.
                if (courierRow) {
                    row.addView(
                        buildCellsRow(separatorPx, columnWidths, textSize, textColor, rowCells.take(1)),
                        LinearLayout.LayoutParams(columnWidths[0], ViewGroup.LayoutParams.WRAP_CONTENT),
                    )
                } else {
                    row.addView(
                        buildCellsRow(separatorPx, columnWidths, textSize, textColor, rowCells),
                        LinearLayout.LayoutParams(valuesWidthPx, ViewGroup.LayoutParams.WRAP_CONTENT),
                    )
                }

                // An up arrow is green and a down arrow red; a zero trend gets empty text with
                // colour 0, which is transparent.
                val trendView = TextView(this).apply {
                    text = when {
                        item.trend > 0 -> "▲"
                        item.trend < 0 -> "▼"
                        else -> ""
                    }
                    includeFontPadding = false
                    setTextSizeSp(textSize - 2f)
                    setTextColor(
                        when {
                            item.trend > 0 -> Color.parseColor("#22C55E")
                            item.trend < 0 -> Color.parseColor("#EF4444")
                            else -> 0
                        }
                    )
                    setTypeface(Typeface.DEFAULT, Typeface.BOLD)
                    gravity = Gravity.CENTER
                }
                if (courierRow) {
                    row.addView(View(this), LinearLayout.LayoutParams(valuesWidthPx - columnWidths[0], 1))
                }
                row.addView(trendView, LinearLayout.LayoutParams(trendColumnPx, ViewGroup.LayoutParams.WRAP_CONTENT))
                overlay.addView(row, LinearLayout.LayoutParams(rowWidthPx, ViewGroup.LayoutParams.WRAP_CONTENT))
            }

            // At most one note is added, and only when some class has a comparison value older
            // than 45 s and younger than 90 s: the same window that earns a star in buildRowCells.
            if (showComparison) {
                for (item in rows) {
                    val ageMs = System.currentTimeMillis() - comparisonTimes.optLong(item.classKey, 0L)
                    if (ageMs in 45_001L until 90_000L && comparisonValues.has(item.classKey)) {
                        val note = TextView(this)
                        note.text = "* Метка: последние данные"
                        note.setTextSizeSp((textSize - 5).coerceAtLeast(9f))
                        note.setTextColor(Color.parseColor("#FFD05A"))
                        note.gravity = Gravity.CENTER
                        overlay.addView(note)
                        break
                    }
                }
            }

            // The time shown is the snapshot's updatedAt in the device locale, followed by a
            // one-letter marker when the destination or comparison column is present.
            val timeText = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(data.updatedAt))
            val marker = if (destination != null) "Б" else if (showComparison) "М" else null
            val footer = timeText + (marker?.let { " · $it" } ?: "")
            val footerWidthPx = max(rowWidthPx, timeWidthPx)
            // Example: a footer measuring 120 px at the base size, with a 100 px width and a 4 px
            // gap, scales by 96/120 = 0.8, so a base of 9 sp becomes 7.2 sp. The factor never
            // exceeds 1, so short footers are not enlarged.
            val baseSize = (textSize - 5).coerceAtLeast(9f)
            // Shrink the footer text so it fits the widget width
            val footerSize = baseSize *
                ((footerWidthPx - rowGapPx) / createMeasurePaint(this, baseSize, bold = false).measureText(footer)).coerceAtMost(1f)
            val footerView = TextView(this)
            val spannable = SpannableString(footer)
            // Colours only the final character, which is always the marker letter when a marker
            // exists.
            if (marker != null) {
                spannable.setSpan(
                    ForegroundColorSpan(Color.parseColor("#FFD05A")),
                    spannable.length - 1, spannable.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
                )
            }
            footerView.text = spannable
            footerView.includeFontPadding = false
            footerView.isSingleLine = true
            val described = (if (data.cached) "Последние сохранённые цены, " else "Обновлено ") + timeText
            val markerDescription = when (marker) {
                "Б" -> ", справа точка Б"
                "М" -> ", справа закреплённая метка"
                else -> ""
            }
            footerView.contentDescription = described + markerDescription
            footerView.setTextSizeSp(footerSize)
            // Cached snapshots, saved when no group answered, get a yellow footer; fresh ones get
            // a grey footer.
            footerView.setTextColor(Color.parseColor(if (!data.cached) "#AAAAAA" else "#FFD05A"))
            footerView.gravity = Gravity.CENTER
            overlay.addView(footerView, LinearLayout.LayoutParams(footerWidthPx, ViewGroup.LayoutParams.WRAP_CONTENT))
        } else {
            val isKk = this@OverlayService.resources.configuration.locales[0].language == "kk"
            // fetchInProgress picks between a loading message and a no-data message.
            val placeholderLines = if (this@OverlayService.fetchInProgress) {
                if (isKk) listOf("Тарифтер", "жүктелуде…") else listOf("Грузим", "тарифы…")
            } else {
                if (isKk) listOf("Деректер", "әзірге жоқ") else listOf("Данных", "пока нет")
            }
            addMessageBlock(rowGapPx, overlay, density, placeholderLines, textSize)
        }
    }

    /**
     * GPS mode is on in three cases: when a comparison pin exists, so the main column is the
     * current location while the pin fills the comparison column; when widget_use_gps is set; or
     * when the raw selection has courier classes but no taxi classes.
     */
    private fun isGpsModeEnabled(prefs: SharedPreferences): Boolean {
        if (prefs.getString("comparison_pin", null) != null || prefs.getBoolean("widget_use_gps", false)) return true
        // A courier-only selection needs GPS for the pickup point
        val selected = loadSelectedClasses(prefs)
        return selected.any { it in COURIER_CLASSES } && selected.none { it in TAXI_CLASSES }
    }

    /**
     * Fetches at once, outside the loop's timing; used on screen resume and for the force-fetch
     * action. It first bumps the generation and cancels tracked calls, so any running worker's
     * result is discarded, then removes the pending loop tick and runs one worker. That worker
     * passes reschedule false to onFetchResult, because its finally re-arms the loop itself when
     * no newer fetch has started.
     */
    private fun forceFetchOnce() {
        if (!isScreenInteractive()) return
        synchronized(requestLock) {
            generation++
            activeCalls.forEach { it.cancel() }
        }
        val gen = generation
        // Removing the pending tick stops the loop from firing a duplicate fetch; the finally
        // below reposts it.
        fetchRunnable?.let { fetchHandler?.removeCallbacks(it) }
        val lastData = CoefficientStore.load(this@OverlayService)
        val prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val useGps = isGpsModeEnabled(prefs)
        val pinId = prefs.getString("widget_pin_id", null)
        logDebug("forceFetchOnce called useGps=$useGps pinId=$pinId hasSubscription=${prefs.getBoolean("has_active_subscription", false)} hasLastData=${lastData != null}")

        // Nothing to fetch: it still redraws and re-arms the loop, so a pin or GPS setting added
        // later is picked up.
        if (!useGps && pinId == null) {
            logDebug("forceFetchOnce skipped: no gps and no pin")
            Handler(Looper.getMainLooper()).post { renderOverlay() }
            rescheduleNextFetch(useGps, null)
            return
        }

        Thread {
            try {
                fetchInProgress = true
                Handler(Looper.getMainLooper()).post { renderOverlay() }
                logDebug("forceFetchOnce thread started")
                val client = getHttpClient()

                // Comparison prices are refreshed first; refreshComparison swallows its own
                // failures, so they never fail this fetch.
                refreshComparison(prefs, gen)
                // In GPS mode this can block for several seconds waiting for a fix; on failure
                // nothing is saved, and the finally re-arms the loop.
                val fetchCoords = resolveRequestCoordinates(useGps, lastData, prefs, pinId)
                if (fetchCoords == null) {
                    EventLogger.record(this@OverlayService, "location_unavailable", null, true)
                    Log.w(TAG, "forceFetchOnce: координаты недоступны (useGps=$useGps, pin=$pinId)")
                    fetchInProgress = false
                    Handler(Looper.getMainLooper()).post { renderOverlay() }
                    return@Thread
                }
                val (lat, lon) = fetchCoords
                logDebug("forceFetchOnce request coords lat=$lat lon=$lon")
                // Unlike the loop worker, the base snapshot takes the new coordinates right away,
                // so a soft-empty result is saved under them.
                val baseData = lastData?.copy(latitude = lat, longitude = lon)
                    ?: CoefficientSnapshot(lat, lon, emptyList(), true, System.currentTimeMillis())

                val classesJson = buildClassesJson(prefs)
                val authToken = AuthTokenStore.getToken(this@OverlayService)

                // Missing classes or token skip the request; the loop is re-armed here and again
                // in the finally.
                if (classesJson == null || authToken.isEmpty()) {
                    EventLogger.record(this@OverlayService, "access_unavailable", null, true)
                    logDebug("forceFetchOnce skipped: classesAvailable=${classesJson != null} authTokenPresent=${authToken.isNotEmpty()}")
                    Handler(Looper.getMainLooper()).post { renderOverlay() }
                    rescheduleNextFetch(useGps, null)
                    return@Thread
                }

                val groupResponse = fetchCoefficientsForService(
                    client, gen, prefs, classesJson, authToken,
                    lat, lon, useGps, baseData.coefficients, "forceFetchOnce",
                )

                // A result from a superseded or paused fetch is dropped without saving. The
                // finally still clears the busy flag and redraws, but it re-arms the loop only
                // when the generation is unchanged.
                if (gen != generation || !isScreenInteractive()) return@Thread

                // Null means no group produced an answer. The previous values are saved marked
                // cached, so the footer turns yellow, and the failure counts toward backoff.
                if (groupResponse == null) {
                    EventLogger.record(this@OverlayService, "empty_prices", null, true)
                    logDebug("forceFetchOnce result soft-empty; saving cached old coefficients count=${baseData.coefficients.size}")
                    CoefficientStore.save(this@OverlayService, baseData.copy(cached = true))
                    Handler(Looper.getMainLooper()).post { renderOverlay() }
                    onFetchResult(false, useGps, gen, false)
                } else {
                    val coeffRoot = groupResponse.second
                    logDebug("forceFetchOnce result ok tariffs=${groupResponse.first.size}")
                    // Classes are rebuilt in a fixed order as JSON and parsed back to attach
                    // display names; keys outside this list are dropped.
                    val orderedClasses = listOf("econom", "business", "comfortplus", "vip", "premier", "courier", "express")
                        .filter { it in groupResponse.first }
                    val coeffArray = JSONArray()
                    orderedClasses.forEach { key ->
                        val item = JSONObject()
                        item.put("class", key)
                        item.put("coefficient", groupResponse.first[key])
                        coeffArray.put(item)
                    }
                    val coeffJson = JSONObject()
                    coeffJson.put("coefficients", coeffArray)
                    val displayData = baseData.copy(
                        latitude = lat,
                        longitude = lon,
                        coefficients = parseCoefficients(coeffJson.toString()),
                        cached = false,
                        updatedAt = System.currentTimeMillis(),
                    )
                    CoefficientStore.save(this@OverlayService, displayData)
                    logDebug("forceFetchOnce saved coefficients count=${displayData.coefficients.size} cached=${displayData.cached}")
                    onFetchResult(true, useGps, gen, false)
                    // Diagnostics run after the render, so they see the window in its updated
                    // state.
                    Handler(Looper.getMainLooper()).post {
                        renderOverlay()
                        updateDiagnostics(coeffRoot, displayData, authToken)
                    }
                }
            } catch (e: Exception) {
                // Failures from a superseded or paused fetch are not recorded; cancelled calls
                // arrive here as IOExceptions.
                if (gen == generation && isScreenInteractive()) {
                    EventLogger.record(this@OverlayService, "update_failed", null, true)
                }
                if (gen == generation && isScreenInteractive()) Log.e(TAG, "forceFetchOnce exception", e)
                onFetchResult(false, useGps, gen, false)
            } finally {
                fetchInProgress = false
                logDebug("forceFetchOnce thread finished")
                Handler(Looper.getMainLooper()).post { renderOverlay() }
                if (gen == generation) rescheduleNextFetch(useGps, null)
            }
        }.start()
    }

    /**
     * Blocks the calling thread for up to timeoutMs. The callback is delivered on the main thread,
     * so callers run this on worker threads; on the main thread the await would block delivery and
     * always time out. It uses GPS when that provider is enabled, otherwise network, and tries
     * only that one provider.
     */
    @Suppress("DEPRECATION")
    private fun fetchFreshLocation(timeoutMs: Long): Location? {
        return try {
            val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val hasFine = ContextCompat
                .checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            val hasCoarse = ContextCompat
                .checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
            logDebug("fetchFreshLocation start fine=$hasFine coarse=$hasCoarse timeoutMs=$timeoutMs")
            if (!hasFine && !hasCoarse) {
                logDebug("fetchFreshLocation stop: no location permission")
                return null
            }

            // Prefer GPS, fallback to network for a quick fix
            var provider: String? = null
            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                provider = LocationManager.GPS_PROVIDER
            } else if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                provider = LocationManager.NETWORK_PROVIDER
            }
            logDebug("fetchFreshLocation provider=$provider gpsEnabled=${lm.isProviderEnabled(LocationManager.GPS_PROVIDER)} networkEnabled=${lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)}")
            if (provider == null) return null

            // On Android R and later, getCurrentLocation may deliver null when no fix is obtained;
            // the latch still releases, and null is returned.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val latch = CountDownLatch(1)
                var result: Location? = null
                val cancel = CancellationSignal()
                lm.getCurrentLocation(provider, cancel, ContextCompat.getMainExecutor(this)) {
                    result = it
                    latch.countDown()
                }
                val completed = latch.await(timeoutMs, TimeUnit.MILLISECONDS)
                // A request that timed out is cancelled, so the provider does not keep running.
                if (!completed) cancel.cancel()
                logDebug("fetchFreshLocation currentLocation completed=$completed result=${describeLocation(result)}")
                result
            } else {
                // Older releases use the deprecated requestSingleUpdate. The listener is removed
                // in finally whether a fix arrived, the wait timed out, or registration threw.
                val latch = CountDownLatch(1)
                var result: Location? = null
                val listener = object : LocationListener {
                    override fun onLocationChanged(location: Location) {
                        result = location
                        latch.countDown()
                    }

                    @Deprecated("Deprecated in Java")
                    override fun onStatusChanged(p: String?, status: Int, extras: Bundle?) {}
                    override fun onProviderEnabled(p: String) {}
                    override fun onProviderDisabled(p: String) {}
                }
                try {
                    lm.requestSingleUpdate(provider, listener, Looper.getMainLooper())
                    val completed = latch.await(timeoutMs, TimeUnit.MILLISECONDS)
                    logDebug("fetchFreshLocation singleUpdate completed=$completed result=${describeLocation(result)}")
                } catch (e: Exception) {
                    Log.w(TAG, "requestSingleUpdate failed", e)
                } finally {
                    try { lm.removeUpdates(listener) } catch (_: Exception) {}
                }
                result
            }
        } catch (e: Exception) {
            Log.w(TAG, "fetchFreshLocation error", e)
            null
        }
    }

    /**
     * Starts from the last snapshot's coordinates. In GPS mode a fix is mandatory, and the
     * snapshot is not used as a fallback. With a pin, the saved pin floats win and the snapshot,
     * or 0.0, is only the default, so a pin with no stored coordinates and no snapshot yields 0.0,
     * 0.0. With neither, the snapshot's coordinates are reused, or null without a snapshot.
     * Infinite or NaN values give null.
     */
    private fun resolveRequestCoordinates(
        useGps: Boolean,
        lastData: CoefficientSnapshot?,
        prefs: SharedPreferences,
        pinId: String?,
    ): Pair<Double, Double>? {
        var lat: Double? = lastData?.latitude
        var lon: Double? = lastData?.longitude
        if (useGps) {
            val location = resolveGpsLocation()
            if (location == null) {
                logDebug("resolveRequestCoordinates failed: gps enabled but location is null")
                return null
            }
            lat = location.latitude
            lon = location.longitude
        } else if (pinId != null) {
            lat = prefs.getFloat("widget_pin_lat", (lat ?: 0.0).toFloat()).toDouble()
            lon = prefs.getFloat("widget_pin_lon", (lon ?: 0.0).toFloat()).toDouble()
        }
        if (lat != null && lon != null) {
            if (!lat.isInfinite() && !lat.isNaN() && !lon.isInfinite() && !lon.isNaN()) {
                logDebug("resolveRequestCoordinates ok useGps=$useGps pinId=$pinId lat=$lat lon=$lon")
                return Pair(lat, lon)
            }
            logDebug("resolveRequestCoordinates failed: non-finite coords lat=$lat lon=$lon")
            return null
        }
        logDebug("resolveRequestCoordinates failed: null coords useGps=$useGps pinId=$pinId hasLastData=${lastData != null}")
        return null
    }

    /**
     * For premium users with a pin, refreshes the stored comparison prices using the taxi classes
     * at the pin's lat and lng. Values and times are merged into the stored JSON class by class,
     * so classes missing from this answer keep their older entries and age out in buildRowCells.
     * Every failure path returns quietly and leaves the stored values untouched.
     */
    private fun refreshComparison(prefs: SharedPreferences, gen: Long) {
        val pin = prefs.getString("comparison_pin", null) ?: return
        if (!hasPremiumSubscription(prefs)) return
        try {
            val pinJson = JSONObject(pin)
            val classesJson = buildClassesJson(prefs) ?: return
            val allClasses = JSONArray(classesJson)
            val taxiClasses = JSONArray()
            for (i in 0 until allClasses.length()) {
                val cls = allClasses.getString(i)
                if (cls !in COURIER_CLASSES) taxiClasses.put(cls)
            }
            if (taxiClasses.length() == 0) return
            val authToken = AuthTokenStore.getToken(this)
            if (authToken.isEmpty()) return
            val lat = pinJson.getDouble("lat")
            val lon = pinJson.getDouble("lng")
            val builder = Request.Builder()
                .url("https://api.fares.example/api/v2/pricing/route")
                .addHeader("Authorization", "Bearer $authToken")
            val taxiJson = taxiClasses.toString()
            // May throw for an unresolvable city; the catch below turns that into a warning.
            val citySlug = resolveCitySlug(lat, lon, prefs)
            val request = builder.post(
                buildRequestJson(lat, lon, taxiJson, citySlug, null)
                    .toRequestBody("application/json; charset=utf-8".toMediaType())
            ).build()
            // 12 s call timeout, shorter than the main client's 25 s.
            val client = getHttpClient().newBuilder().callTimeout(12, TimeUnit.SECONDS).build()
            executeTrackedRequest(client, request, gen).use { response ->
                if (!response.isSuccessful) {
                    Log.w(TAG, "widget_comparison: http=${response.code}")
                    return
                }
                val tariffs = JSONObject(response.body?.string() ?: "{}").optJSONArray("tariffs") ?: return
                val values = JSONObject(prefs.getString("comparison_values", "{}") ?: "{}")
                val times = JSONObject(prefs.getString("comparison_times", "{}") ?: "{}")
                var updated = 0
                for (i in 0 until tariffs.length()) {
                    val tariff = tariffs.getJSONObject(i)
                    // Only finite, non-negative numeric prices are kept; each is stored rounded
                    // half to even as an integer, with the current wall-clock time.
                    val price = tariff.optString("coefficient_price").toDoubleOrNull() ?: continue
                    if (price.isInfinite() || price.isNaN() || !(price >= 0.0)) continue
                    val classKey = tariff.optString("class_")
                    values.put(classKey, Math.rint(price).toInt())
                    times.put(classKey, System.currentTimeMillis())
                    updated++
                }
                // Written only if something was updated and nothing changed while the request ran:
                // same generation, screen still on, premium still active, same pin and same
                // classes.
                if (updated > 0 && gen == generation && isScreenInteractive() && hasPremiumSubscription(prefs) &&
                    prefs.getString("comparison_pin", null) == pin && buildClassesJson(prefs) == classesJson
                ) {
                    prefs.edit()
                        .putString("comparison_values", values.toString())
                        .putString("comparison_times", times.toString())
                        .putLong("comparison_updated", System.currentTimeMillis())
                        .apply()
                    Log.i(TAG, "widget_comparison: updated=$updated")
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "widget_comparison: ${e.javaClass.simpleName}; keeping recent values")
        }
    }

    /**
     * Ignored for superseded or paused fetches. Success clears the streak and Retry-After and,
     * after a failure streak, re-arms the loop at the normal interval. Failure grows the streak
     * and, unless reschedule is false, re-arms the loop at the backoff delay. Example: a 60 s base
     * and a new streak of 2 give 120 s.
     */
    private fun onFetchResult(ok: Boolean, useGps: Boolean, gen: Long, reschedule: Boolean = true) {
        if (gen != generation || !isScreenInteractive()) return
        if (ok) {
            val hadFailures = attemptCount.getAndSet(0) > 0
            retryAfterMs = 0L
            if (hadFailures && reschedule) {
                Handler(Looper.getMainLooper()).post { rescheduleNextFetch(useGps, null) }
            }
            return
        }
        val attempt = attemptCount.incrementAndGet()
        // forceFetchOnce passes false here; its finally re-arms the loop, and that path still
        // applies backoff through scheduleNextFetch.
        if (!reschedule) return
        val pref = getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val delay = applyBackoff(getBaseIntervalMs(useGps, pref))
        logDebug("update failed streak=$attempt next in ${delay}ms")
        Handler(Looper.getMainLooper()).post { rescheduleNextFetch(useGps, delay) }
    }

    /**
     * With a live loop, the pending tick is replaced by one after the given or computed interval;
     * with no loop, startFetchLoop recreates it and posts a tick at once.
     */
    private fun rescheduleNextFetch(useGps: Boolean, overrideIntervalMs: Long?) {
        val runnable = fetchRunnable
        val loopHandler = fetchHandler
        if (loopHandler != null && runnable != null) {
            loopHandler.removeCallbacks(runnable)
            logDebug("rescheduleNextFetch useGps=$useGps override=$overrideIntervalMs")
            scheduleNextFetch(useGps, overrideIntervalMs)
            return
        }
        logDebug("rescheduleNextFetch restarting fetch loop useGps=$useGps override=$overrideIntervalMs")
        startFetchLoop()
    }

    /**
     * Posts the next tick after overrideIntervalMs or after the backoff-adjusted base interval,
     * and records the interval for the watchdog. Does nothing without a location source, while
     * paused, or once the loop has been stopped.
     */
    private fun scheduleNextFetch(useGps: Boolean, overrideIntervalMs: Long?) {
        if (!isScreenInteractive()) return
        val sp = getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val pinId = sp.getString("widget_pin_id", null)
        if (!useGps && pinId == null) {
            logDebug("scheduleNextFetch skipped: no gps and no pin")
            return
        }
        val hasSub = sp.getBoolean("has_active_subscription", false)
        val planTitle = sp.getString("subscription_plan_title", "FareWatchFree") ?: "FareWatchFree"
        val intervalMs = overrideIntervalMs ?: applyBackoff(getBaseIntervalMs(useGps, sp))
        refreshIntervalMs = intervalMs
        logDebug("scheduleNextFetch intervalMs=$intervalMs useGps=$useGps hasSubscription=$hasSub plan=$planTitle pinId=$pinId override=$overrideIntervalMs")
        // Rechecks under requestLock, so a tick cannot be posted after pauseFetching has marked
        // the screen off.
        synchronized(requestLock) {
            if (!isScreenInteractive()) return
            val runnable = fetchRunnable ?: return
            fetchHandler?.removeCallbacks(runnable)
            fetchHandler?.postDelayed(runnable, intervalMs)
        }
    }

    /**
     * Removes the pending tick and drops the handler and runnable; a later rescheduleNextFetch
     * would then start a new loop.
     */
    private fun stopFetchLoop() {
        fetchRunnable?.let { fetchHandler?.removeCallbacks(it) }
        fetchHandler = null
        fetchRunnable = null
    }

    /**
     * Copies previous values only for the given classes, so one group's failure does not disturb
     * the fresh values of the other group.
     */
    private fun copyPreviousCoefficients(
        prevData: List<CoefficientItem>,
        mergedCoeffs: MutableMap<String, Double>,
        classes: List<String>,
    ) {
        prevData.filter { it.classKey in classes }.forEach { p ->
            mergedCoeffs[p.classKey] = p.coefficient
        }
    }

    /**
     * Accepts delta-seconds or an HTTP date, clamped to 0..10 min; anything else gives 0.
     * Examples: 120 gives 120 000 ms, 900 is capped at 600 000 ms, and a date already past gives
     * 0.
     */
    private fun parseRetryAfterMs(header: String?): Long {
        val value = header?.trim().orEmpty()
        if (value.isEmpty()) return 0L
        val seconds = value.toLongOrNull()
        if (seconds != null) return (seconds * 1000).coerceIn(0L, 600_000L)
        return try {
            // A new SimpleDateFormat is made on each call because the class is not thread-safe and
            // this runs on worker threads.
            val format = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)
            val ts = format.parse(value)?.time ?: 0L
            (ts - System.currentTimeMillis()).coerceIn(0L, 600_000L)
        } catch (_: Exception) {
            0L
        }
    }

    /**
     * Null counts as empty. An object is non-empty if it has a non-null error field, even an empty
     * string, or at least one tariff. So an empty tariffs array alone is empty, while any error is
     * passed on for fetchGroupCoefficients to judge.
     */
    private fun isEmptyResponse(root: JSONObject?): Boolean {
        if (root == null) return true
        val tariffs = root.optJSONArray("tariffs")
        val errorText = if (root.isNull("error")) null else root.optString("error", null)
        return !(errorText != null || (tariffs != null && tariffs.length() != 0))
    }

    /**
     * Splits the allowed classes into passenger and courier groups and fetches each separately
     * into one merged map: passengers at the given coordinates, couriers at GPS coordinates with a
     * destination point. Groups that fail or answer with an error keep their previous values. The
     * result pairs the merged map with the JSON of the first group that answered. If no group
     * answered, the first recorded IOException is rethrown, or null is returned when there was
     * none.
     */
    private fun fetchCoefficientsForService(
        client: OkHttpClient,
        gen: Long,
        prefs: SharedPreferences,
        classesJson: String,
        authToken: String,
        lat: Double,
        lon: Double,
        useGps: Boolean,
        prevData: List<CoefficientItem>,
        tag: String,
    ): Pair<Map<String, Double>, JSONObject?>? {
        // Unparseable class JSON is treated like no answer.
        val selectedClasses = try {
            val classesArr = JSONArray(classesJson)
            (0 until classesArr.length()).map { classesArr.getString(it) }
        } catch (_: Exception) {
            return null
        }
        // Courier classes are requested separately, with GPS coordinates and a destination point
        val passengerClasses = selectedClasses.filter { it !in COURIER_CLASSES }
        val courierClasses = selectedClasses.filter { it in COURIER_CLASSES }

        val merged = LinkedHashMap<String, Double>()
        val firstAnswerRoot = AtomicReference<JSONObject?>(null)
        val ok = AtomicBoolean(false)
        val failure = AtomicReference<IOException?>(null)

        if (passengerClasses.isNotEmpty()) {
            fetchGroupCoefficients(
                prefs, client, gen, authToken, tag,
                failure, ok, firstAnswerRoot,
                merged, prevData, passengerClasses, lat, lon, isDelivery = false,
            )
        }

        // The courier group is skipped once the generation has moved on during the passenger
        // request.
        if (courierClasses.isNotEmpty() && gen == generation) {
            // In pin mode this does its own GPS lookup, which can block for several seconds.
            val deliveryCoordinates = if (useGps) Pair(lat, lon) else resolveRequestCoordinates(true, null, prefs, null)
            if (deliveryCoordinates == null) {
                logDebug("$tag delivery skipped: gps unavailable")
                // Keep showing the last known courier price instead of blanking the whole widget
                copyPreviousCoefficients(prevData, merged, courierClasses)
            } else fetchGroupCoefficients(
                prefs, client, gen, authToken, tag,
                failure, ok, firstAnswerRoot,
                merged, prevData, courierClasses, deliveryCoordinates.first, deliveryCoordinates.second, isDelivery = true,
            )
        }

        if (!ok.get()) {
            failure.get()?.let { throw it }
        }

        return if (ok.get()) Pair(merged, firstAnswerRoot.get()) else null
    }

    /**
     * Fetches one group and folds the outcome into the shared merged map and flags. An IOException
     * from a superseded or paused fetch is rethrown to abort everything; otherwise the first
     * failure is recorded and the previous values are kept.
     */
    private fun fetchGroupCoefficients(
        prefs: SharedPreferences,
        client: OkHttpClient,
        gen: Long,
        authToken: String,
        tag: String,
        failure: AtomicReference<IOException?>,
        ok: AtomicBoolean,
        firstAnswerRoot: AtomicReference<JSONObject?>,
        merged: MutableMap<String, Double>,
        prevData: List<CoefficientItem>,
        classes: List<String>,
        lat: Double,
        lon: Double,
        isDelivery: Boolean,
    ) {
        val citySlug = resolveCitySlug(lat, lon, prefs)
        // Only courier requests carry a destination, placed the configured distance from the
        // pickup toward the city centre.
        val destination = if (isDelivery) computeDestinationPoint(lat, lon, citySlug, loadDeliveryDistanceKm(prefs)) else null
        val root = try {
            fetchRouteCoefficients(client, gen, lat, lon, classes, citySlug, destination, authToken, tag)
        } catch (e: IOException) {
            if (gen != generation || !isScreenInteractive()) throw e
            logDebug("$tag group failed classes=$classes error=${e.javaClass.simpleName}")
            if (failure.get() == null) failure.set(e)
            null
        }
        // Null covers HTTP errors, invalid JSON and empty answers, as well as failures caught
        // above.
        if (root == null) {
            copyPreviousCoefficients(prevData, merged, classes)
            return
        }
        val tariffs = root.optJSONArray("tariffs")
        var errorText: String? = null
        if (!root.isNull("error")) {
            errorText = root.optString("error", "").trim()
        }
        // Account errors still count as an answer so the previous values are not kept as fresh
        if ((tariffs != null && tariffs.length() != 0) || errorText == null || errorText.isEmpty() || isAccountError(errorText)) {
            // Example: an answer with the error rate limited and an empty tariffs array is
            // rejected and keeps the previous values. An answer whose error mentions account is
            // accepted with no tariffs, which leaves these classes absent from merged.
            ok.set(true)
            if (firstAnswerRoot.get() == null) firstAnswerRoot.set(root)
            if (tariffs == null) return
            for (i in 0 until tariffs.length()) {
                val tariff = tariffs.getJSONObject(i)
                val classKey = tariff.optString("class_", "")
                val price = tariff.optString("coefficient_price", "").toDoubleOrNull()
                // An unparseable price becomes 0.0 rather than being skipped; a tariff without
                // class_ lands under the empty key, which the fixed class list drops later.
                merged[classKey] = price ?: 0.0
            }
            return
        }
        logDebug("$tag group error kept previous classes=$classes")
        copyPreviousCoefficients(prevData, merged, classes)
    }

    /**
     * Posts one group's request and returns the parsed answer, or null when the HTTP call failed,
     * the body was not JSON, or the answer was empty.
     */
    private fun fetchRouteCoefficients(
        client: OkHttpClient,
        gen: Long,
        lat: Double,
        lon: Double,
        classes: List<String>,
        citySlug: String,
        destination: DestinationPoint?,
        authToken: String,
        tag: String,
    ): JSONObject? {
        val classesJson = JSONArray(classes).toString()
        val body = buildRequestJson(lat, lon, classesJson, citySlug, destination)
        logDebug("$tag payload city=$citySlug classes=$classesJson dest=${destination?.latitude},${destination?.longitude}")
        val request = Request.Builder()
            .url("https://api.fares.example/api/v2/pricing/route")
            .post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
            .addHeader("Content-Type", "application/json")
            .addHeader("Authorization", "Bearer $authToken")
            .build()
        val root = readJsonResponse(client, request, gen, tag)
        return if (!isEmptyResponse(root)) root else null
    }

    /**
     * Reads the body once, then closes the response through use. Non-success codes give null; 429
     * and 5xx also overwrite retryAfterMs, with 0 when there is no usable header.
     */
    private fun readJsonResponse(client: OkHttpClient, request: Request, gen: Long, tag: String): JSONObject? {
        executeTrackedRequest(client, request, gen).use { response ->
            val bodyText = response.body?.string()
            logDebug("$tag http response code=${response.code} success=${response.isSuccessful} bodyLen=${bodyText?.length ?: 0}")
            if (!response.isSuccessful) {
                if (response.code == 429 || response.code >= 500) {
                    retryAfterMs = parseRetryAfterMs(response.header("Retry-After"))
                }
                Log.e(TAG, "Ошибка API ${response.code}")
                return null
            }
            return try {
                JSONObject(bodyText ?: "{}")
            } catch (_: Exception) {
                null
            }
        }
    }

    /**
     * Every request passes through here. Under requestLock it refuses to start a call for a
     * superseded generation or a paused screen, and tags the request with a usage-source header
     * and a second header: 0 while the keyguard is locked, 1 otherwise. It then registers the call
     * so pauseFetching and forceFetchOnce can cancel it. The caller must close the returned
     * Response.
     */
    private fun executeTrackedRequest(client: OkHttpClient, request: Request, gen: Long): Response {
        val call = synchronized(requestLock) {
            if (!isScreenInteractive() || gen != generation) throw InterruptedIOException("Widget fetch paused")
            val builder = request.newBuilder().header("X-KazKef-Usage-Source", "android-widget")
            val keyguard = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            val trackedRequest = builder
                .header("X-KazKef-Usage-Active", if (keyguard.isKeyguardLocked) "0" else "1")
                .build()
            client.newCall(trackedRequest).also {
                activeCalls.add(it)
                Log.i(TAG, "widget_fetch: request started")
            }
        }
        fetchActive = true
        EventLogger.record(this@OverlayService, "request_started")
        return try {
            // Non-success codes are recorded but still returned; network failures, cancellations
            // included, are recorded only for the current generation and rethrown.
            call.execute().also { response ->
                if (!response.isSuccessful) EventLogger.recordHttp(this@OverlayService, "http_error", response.code, true)
            }
        } catch (error: Exception) {
            if (isScreenInteractive() && gen == generation) {
                EventLogger.record(this@OverlayService, "network_error", null, true)
            }
            throw error
        } finally {
            // The call is unregistered in finally, whether it succeeded, failed or was cancelled.
            synchronized(requestLock) { activeCalls.remove(call) }
        }
    }

    /**
     * Runs on the main thread after a successful fetch. A fresh, non-empty snapshot drawn into an
     * attached window moves lastViewUpdateMs forward, which keeps the watchdog quiet. When the
     * answer asked for a diagnostic trace and the stored snapshot is still the one displayed, a
     * receipt is posted from a background thread with a 5 s timeout; any failure is logged as
     * unavailable.
     */
    private fun updateDiagnostics(
        coefficientsRoot: JSONObject?,
        displayData: CoefficientSnapshot,
        authToken: String,
    ) {
        if (displayData.coefficients.isEmpty()) EventLogger.record(this, "empty_prices", null, true)
        if (overlayLayout?.isAttachedToWindow == true && displayData.coefficients.isNotEmpty() && !displayData.cached) {
            lastViewUpdateMs = SystemClock.elapsedRealtime()
            EventLogger.record(this, "view_updated")
        }
        val diag = coefficientsRoot?.optJSONObject("widget_diagnostic") ?: return
        val traceId = diag.optString("trace_id")
        if (traceId.isNullOrBlank() || overlayLayout?.isAttachedToWindow != true || displayData.coefficients.isEmpty()) return
        val stored = CoefficientStore.load(this)
        // Comparing updatedAt means no receipt is sent if a newer save replaced this snapshot
        // before this ran.
        if (stored == null || stored.updatedAt != displayData.updatedAt) return
        val body = JSONObject().apply {
            put("trace_id", traceId)
            put("platform", "android")
            put("stage", "view_updated")
            put("row_count", displayData.coefficients.size)
        }.toString()
        Log.i(TAG, "widget_diagnostic $body")
        Thread {
            try {
                getHttpClient().newBuilder().callTimeout(5, TimeUnit.SECONDS).build().newCall(
                    Request.Builder().url("https://api.fares.example/api/v2/pricing/widget-diagnostics")
                        .addHeader("Authorization", "Bearer $authToken")
                        .post(body.toRequestBody("application/json".toMediaType()))
                        .build(),
                ).execute().use {
                    Log.i(TAG, "widget_diagnostic trace_id=$traceId receipt_status=${it.code}")
                }
                return@Thread
            } catch (_: Exception) {}
            Log.i(TAG, "widget_diagnostic trace_id=$traceId receipt_status=unavailable")
        }.start()
    }

    /**
     * Parses class and coefficient pairs, adding a display name with the raw key as fallback. An
     * error stops parsing at the bad item but keeps the items already added.
     */
    private fun parseCoefficients(jsonString: String): List<CoefficientItem> {
        val list = mutableListOf<CoefficientItem>()
        val classNames = mapOf("econom" to "Эконом", "business" to "Комфорт", "comfortplus" to "Комфорт+", "vip" to "Бизнес", "premier" to "Премьер", "courier" to "Курьер", "express" to "Экспресс")
        try {
            val jsonObject = JSONObject(jsonString)
            val coefficients = jsonObject.getJSONArray("coefficients")
            for (i in 0 until coefficients.length()) {
                val coeff = coefficients.getJSONObject(i)
                val carClass = coeff.getString("class")
                val coefficient = coeff.getDouble("coefficient")
                val name = classNames[carClass] ?: carClass
                list.add(CoefficientItem(carClass, coefficient, name))
            }
        } catch (e: Exception) {
            Log.e(TAG, "Ошибка парсинга JSON коэффициентов", e)
        }
        return list
    }

    /**
     * The channel id must match buildForegroundNotification's; low importance, with no badge,
     * vibration or sound.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel("OverlayServiceChannel", "Overlay Service", NotificationManager.IMPORTANCE_LOW)
            channel.description = "Service for displaying overlay"
            channel.setShowBadge(false)
            channel.enableVibration(false)
            channel.setSound(null, null)
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
        }
    }

    /**
     * Redraws every 2 s on the main thread while the screen is on; it is started in onCreate and
     * on screen resume and stopped by pauseFetching.
     */
    private fun startPolling() {
        pollHandler = Handler(Looper.getMainLooper())
        pollRunnable = object : Runnable {
            override fun run() {
                renderOverlay()
                pollHandler?.postDelayed(this, 2000L)
            }
        }
        pollHandler?.post(pollRunnable!!)
    }

    private fun stopPolling() {
        pollRunnable?.let {
            pollHandler?.removeCallbacks(it)
        }
        pollHandler = null
        pollRunnable = null
    }

    /**
     * Creates a fresh handler and tick. A tick returns without re-arming while paused, so resume
     * goes through forceFetchOnce. When an update is required, it redraws and re-arms without
     * fetching, and with no location source it just re-arms. Otherwise it starts a worker and
     * re-arms right away, so the next tick is timed from the start of this fetch, not its end.
     */
    private fun startFetchLoop() {
        logDebug("startFetchingCoefficients called handlerExists=${fetchHandler != null}")
        fetchHandler = Handler(Looper.getMainLooper())
        fetchRunnable = object : Runnable {
            override fun run() {
                if (!isScreenInteractive()) return
                if (RequiredVersionStore.isUpdateRequired(this@OverlayService)) {
                    fetchInProgress = false
                    Handler(Looper.getMainLooper()).post { renderOverlay() }
                    val pref = getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    scheduleNextFetch(isGpsModeEnabled(pref), null)
                    return
                }
                val gen = generation
                val prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                val useGps = isGpsModeEnabled(prefs)
                val pinId = prefs.getString("widget_pin_id", null)
                val hasSub = prefs.getBoolean("has_active_subscription", false)
                val lastData = CoefficientStore.load(this@OverlayService)
                logDebug("fetch tick useGps=$useGps pinId=$pinId hasSubscription=$hasSub hasLastData=${lastData != null}")

                if (!useGps && pinId == null) {
                    logDebug("fetch tick skipped: no gps and no pin")
                    fetchInProgress = false
                    Handler(Looper.getMainLooper()).post { renderOverlay() }
                    scheduleNextFetch(useGps, null)
                    return
                }

                Thread {
                    try {
                        fetchInProgress = true
                        Handler(Looper.getMainLooper()).post { renderOverlay() }
                        logDebug("fetch thread started useGps=$useGps pinId=$pinId")
                        val client = getHttpClient()
                        refreshComparison(prefs, gen)
                        val coordinates = resolveRequestCoordinates(useGps, lastData, prefs, pinId)
                        if (coordinates == null) {
                            EventLogger.record(this@OverlayService, "location_unavailable", null, true)
                            Log.w(TAG, "Не удалось получить координаты для fetch (useGps=$useGps, pin=$pinId)")
                            fetchInProgress = false
                            Handler(Looper.getMainLooper()).post { renderOverlay() }
                            return@Thread
                        }
                        val (lat, lon) = coordinates
                        logDebug("fetch request coords lat=$lat lon=$lon")
                        // The stored snapshot keeps its old coordinates until the copy below, so a
                        // soft-empty save does not move it.
                        val displayData = lastData ?: CoefficientSnapshot(lat, lon, emptyList(), true, System.currentTimeMillis())
                        val classesJson = buildClassesJson(prefs)
                        val authToken = AuthTokenStore.getToken(this@OverlayService)

                        if (classesJson == null || authToken.isEmpty()) {
                            EventLogger.record(this@OverlayService, "access_unavailable", null, true)
                            logDebug("fetch skipped: classesAvailable=${classesJson != null} authTokenPresent=${authToken.isNotEmpty()}")
                            fetchInProgress = false
                            Handler(Looper.getMainLooper()).post { renderOverlay() }
                            scheduleNextFetch(useGps, null)
                            return@Thread
                        }

                        val groupResponse = fetchCoefficientsForService(
                            client, gen, prefs, classesJson, authToken,
                            lat, lon, useGps, displayData.coefficients, "fetch",
                        )
                        // A stale result is dropped; the next tick was already scheduled when this
                        // worker started.
                        if (gen != generation || !isScreenInteractive()) return@Thread

                        if (groupResponse == null) {
                            EventLogger.record(this@OverlayService, "empty_prices", null, true)
                            Log.w(TAG, "Soft-empty: сохраняем старые коэффициенты (cached=true)")
                            logDebug("fetch result soft-empty; saving cached old coefficients count=${displayData.coefficients.size}")
                            CoefficientStore.save(this@OverlayService, displayData.copy(cached = true))
                            Handler(Looper.getMainLooper()).post { renderOverlay() }
                            onFetchResult(false, useGps, gen)
                            return@Thread
                        }

                        val coeffRoot = groupResponse.second
                        logDebug("fetch result ok tariffs=${groupResponse.first.size}")
                        val orderedClasses = listOf("econom", "business", "comfortplus", "vip", "premier", "courier", "express")
                            .filter { it in groupResponse.first }
                        val coeffArray = JSONArray()
                        orderedClasses.forEach { key ->
                            val item = JSONObject()
                            item.put("class", key)
                            item.put("coefficient", groupResponse.first[key])
                            coeffArray.put(item)
                        }
                        val coeffJson = JSONObject()
                        coeffJson.put("coefficients", coeffArray)
                        val newData = displayData.copy(
                            latitude = lat,
                            longitude = lon,
                            coefficients = parseCoefficients(coeffJson.toString()),
                            cached = false,
                            updatedAt = System.currentTimeMillis(),
                        )
                        CoefficientStore.save(this@OverlayService, newData)
                        logDebug("fetch saved coefficients count=${newData.coefficients.size} cached=${newData.cached}")
                        // Success after a failure streak re-arms the loop at the normal interval,
                        // replacing the backoff delay.
                        onFetchResult(true, useGps, gen)
                        Handler(Looper.getMainLooper()).post {
                            renderOverlay()
                            updateDiagnostics(coeffRoot, newData, authToken)
                        }
                    } catch (e: Exception) {
                        if (gen == generation && isScreenInteractive()) {
                            EventLogger.record(this@OverlayService, "update_failed", null, true)
                        }
                        if (gen == generation && isScreenInteractive()) Log.e(TAG, "Ошибка при fetch коэффициентов", e)
                        onFetchResult(false, useGps, gen)
                    } finally {
                        fetchInProgress = false
                        logDebug("fetch thread finished")
                        Handler(Looper.getMainLooper()).post { renderOverlay() }
                    }
                }.start()
                scheduleNextFetch(useGps, null)
            }
        }
        // The first tick runs at once only when the screen is on; otherwise the loop waits for
        // resume.
        if (isScreenInteractive()) fetchRunnable?.let { fetchHandler?.post(it) }
    }

    /**
     * The running flag, the host listener and the watchdog are set up before the
     * overlay-permission check, and onDestroy undoes them after stopSelf. With permission, it
     * creates the window or starts a retry chain, and starts polling only if the screen is on. It
     * then starts the fetch loop and registers the screen receiver.
     */
    override fun onCreate() {
        super.onCreate()
        prefsListener = RequiredVersionStore.registerListener(this) { renderOverlay() }
        logDebug("onCreate")
        EventLogger.record(this, "started")
        setRunning(this, true)
        OverlayWindowHost.addListener(overlayCallback)
        lastViewUpdateMs = SystemClock.elapsedRealtime()
        handler.postDelayed(stallWatchdog, 30_000L)

        if (!Settings.canDrawOverlays(this)) {
            EventLogger.record(this, "overlay_permission_missing", null, true)
            Log.e(TAG, "No overlay permission!")
            stopSelf()
            return
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel()
        }

        if (!createOverlay(forceAppOverlay = false)) {
            // Continues the chain as if attachOverlay(0) had just failed: attempt 1 comes after
            // retryDelays[0], and each later failure waits the next listed delay.
            uiHandler.postDelayed({ attachOverlay(1) }, OverlayWindowHost.retryDelays[0])
        }
        // Start fetching coefficients for active taxi classes
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        // The initial screen state comes from PowerManager; later changes arrive only through the
        // receiver.
        screenOn = pm.isInteractive
        if (screenOn) startPolling()
        startFetchLoop()

        // Register screen on/off receiver
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_USER_PRESENT)
        }
        screenReceiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) {
                when (intent?.action ?: return) {
                    Intent.ACTION_SCREEN_ON, Intent.ACTION_USER_PRESENT -> {
                        // SCREEN_ON and USER_PRESENT can both arrive for one wake-up; the screenOn
                        // guard handles only the first, and nothing happens unless PowerManager
                        // confirms the device is interactive.
                        if (screenOn) return
                        val power = getSystemService(POWER_SERVICE) as PowerManager
                        if (power.isInteractive) {
                            lastViewUpdateMs = SystemClock.elapsedRealtime()
                            screenOn = true
                            EventLogger.record(this@OverlayService, "screen_resumed")
                            startPolling()
                            Log.i(TAG, "widget_fetch: screen on, refresh immediately")
                            // forceFetchOnce bumps the generation, so the fetch happens at once
                            // instead of waiting for the next tick.
                            forceFetchOnce()
                        }
                    }
                    Intent.ACTION_SCREEN_OFF -> pauseFetching()
                }
            }
        }
        try {
            registerReceiver(screenReceiver, filter)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to register screen receiver", e)
        }
    }

    /**
     * Stops all work while the screen is off. Clearing screenOn and bumping the generation under
     * requestLock makes executeTrackedRequest refuse new calls and makes running workers discard
     * their results. The pending tick is removed, but the loop objects are kept for resume. The
     * event is recorded only on an on-to-off transition.
     */
    private fun pauseFetching() {
        fetchActive = false
        if (screenOn) EventLogger.record(this, "screen_paused")
        synchronized(requestLock) {
            screenOn = false
            generation++
            activeCalls.forEach { it.cancel() }
        }
        fetchRunnable?.let { fetchHandler?.removeCallbacks(it) }
        stopPolling()
        destinationCache = null
        Log.i(TAG, "widget_fetch: screen off, paused")
    }

    /**
     * A failure streak doubles the base interval, never going below Retry-After or the base, and
     * is capped at the largest of 2 min, the base and Retry-After. Example: base 30 s with streak
     * 3 gives 30 s shl 2 = 120 s; streak 4 would give 240 s but stays at 120 s. Base 60 s, streak
     * 1 and Retry-After 90 s give 90 s. With the 300 s base the cap equals the base, so only a
     * longer Retry-After lengthens it.
     */
    private fun applyBackoff(normalMs: Long): Long {
        val attempts = attemptCount.get()
        if (attempts <= 0) return normalMs
        val exp = (attempts - 1).coerceAtMost(5)
        return max(normalMs shl exp, max(retryAfterMs, normalMs))
            .coerceAtMost(maxOf(120_000L, normalMs, retryAfterMs))
    }

    /**
     * Each start moves the service to the foreground on Android O and later; if that is refused,
     * the service stops and asks not to be restarted. Otherwise it returns START_STICKY, so after
     * the process is killed the system restarts it with a null intent, which is recorded as
     * restored.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        logDebug("onStartCommand action=${intent?.action} flags=$flags startId=$startId")
        Log.i(TAG, "widget_lifecycle: start systemRestart=${intent == null}")
        if (intent == null) EventLogger.record(this, "restored", null, true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try { startForeground(OVERLAY_NOTIFICATION_ID, buildForegroundNotification(this)) } catch (e: Exception) {
                Log.w(TAG, "widget_lifecycle: foreground start refused ${e.javaClass.simpleName}")
                EventLogger.record(this, "start_failed", null, true)
                stopSelf()
                return START_NOT_STICKY
            }
        }
        // Two action strings: one forces an immediate fetch, the other only redraws from data
        // already stored.
        when (intent?.action) {
            "com.torranix.KazKef.ACTION_FORCE_FETCH" -> try { forceFetchOnce() } catch (e: Exception) {
                Log.e(TAG, "forceFetchOnce error", e)
            }
            "com.torranix.KazKef.ACTION_DATA_PUSHED" -> try { renderOverlay() } catch (_: Exception) {}
        }
        return START_STICKY
    }

    /**
     * Swiping the app away leaves the service and its window running; only an event is recorded.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        EventLogger.record(this, "task_removed")
        Log.i(TAG, "widget_lifecycle: task removed; keeping enabled overlay")
        super.onTaskRemoved(rootIntent)
    }

    /**
     * Records whether the destroy was unexpected according to EventLogger.isOverlayEnabled, then
     * stops the watchdog and pauses fetching. It stops polling and the loop, and sets destroyed so
     * no queued attach can add a window. Last, it removes the window, leaves the foreground,
     * unregisters the receiver and clears the running flag.
     */
    override fun onDestroy() {
        RequiredVersionStore.unregisterListener(this, prefsListener)
        prefsListener = null
        // Being destroyed while the overlay is still meant to run counts as unexpected
        val unexpected = EventLogger.isOverlayEnabled(this)
        EventLogger.record(this, if (unexpected) "unexpected_destroy" else "destroyed", null, unexpected)
        handler.removeCallbacksAndMessages(null)
        pauseFetching()

        super.onDestroy()
        stopPolling()
        stopFetchLoop()
        destroyed = true

        OverlayWindowHost.removeListener(overlayCallback)

        uiHandler.removeCallbacksAndMessages(null)

        overlayLayout?.let {
            try { windowManager?.removeView(it) } catch (_: Exception) {}
            overlayLayout = null
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true)
        }
        screenReceiver?.let {
            try { unregisterReceiver(it) } catch (_: Exception) {}
            screenReceiver = null
        }
        setRunning(this, false)
    }

    /**
     * A started-only service: binding is not supported.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
