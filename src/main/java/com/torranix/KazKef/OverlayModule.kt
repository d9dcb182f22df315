/*
 * Bridges a React Native screen to the native overlay features. Each @ReactMethod reads or writes
 * keys in the "overlay_prefs" or "address_debug_prefs" SharedPreferences, or in stores such as
 * CoefficientStore and AuthTokenStore, and then resolves the JS promise with a Boolean, map,
 * string or null. When a write must reach an overlay that is already showing, the module sends an
 * Intent with a custom action (force fetch, data pushed, address refresh) to OverlayService or
 * AddressDebugOverlayService. It does this only when that service reports itself running. Most
 * methods resolve false or null on failure; only setComparisonPin, getAddressFeatureStatus and
 * crashForDiagnostics reject. Several setters first compare against the stored value and resolve
 * false when nothing changed.
 */
package com.torranix.KazKef

import widget.AuthTokenStore
import widget.CoefficientItem
import widget.CoefficientSnapshot
import widget.CoefficientStore
import widget.EventLogger

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Log

import androidx.core.content.ContextCompat

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no fields of its own. Every call reopens the preference files or stores, so all state
 * lives there and survives module re-creation. Those files and stores are also where the overlay
 * services' status (enabled flag, errors, heartbeat) is read from.
 */
class OverlayModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * The JS side looks the module up by this string, so renaming it breaks every NativeModules
     * access from JavaScript.
     */
    override fun getName(): String = "OverlayModule"

    /**
     * Reads the colon-separated list of enabled accessibility components from secure settings. A
     * null value, seen when no service has ever been enabled, yields false. An entry matches
     * either as the exact "package/class" string or by ending in "/class", both case-insensitive.
     * That means an entry with a different package prefix but the same class name also counts.
     * Example: with "a.b/x.Y:com.other/z.W" and class "z.W", the second entry matches by suffix.
     */
    private fun isAccessibilityServiceEnabled(
        context: Context,
        serviceClassName: String,
    ): Boolean {
        val enabledServices =
            Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ) ?: return false
        // Built from the running package name, so debug and staging packages each look for their
        // own component string first.
        val expected = "${context.packageName}/$serviceClassName"
        return enabledServices.split(':').any { service ->
            service.equals(expected, ignoreCase = true) ||
                service.endsWith("/$serviceClassName", ignoreCase = true)
        }
    }

    /**
     * Returns false when the power service cannot be obtained. Otherwise it reports whether this
     * package is exempt from battery optimisation.
     */
    private fun isBatteryUnrestricted(context: Context): Boolean {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
            ?: return false
        return powerManager.isIgnoringBatteryOptimizations(context.packageName)
    }

    /**
     * Sends the refresh action to the address overlay after route data changes. It does so only
     * while the overlay is running and overlay drawing is allowed, because startService on a
     * stopped service would start a new instance instead of refreshing one. Failures, such as
     * background-start limits, are only logged, so the caller's promise still resolves.
     */
    private fun refreshAddressDebugOverlay() {
        val context = reactApplicationContext
        if (!AddressDebugOverlayService.isRunning(context)) return
        val isO = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        if (!Settings.canDrawOverlays(context)) return
        val intent = Intent(context, AddressDebugOverlayService::class.java).apply {
            action = "com.torranix.KazKef.ADDRESS_DEBUG_REFRESH"
        }
        try {
            // From API 26 a service started with startForegroundService must call startForeground
            // itself soon after, which the service class has to honour.
            if (isO) context.startForegroundService(intent) else context.startService(intent)
        } catch (e: Exception) {
            Log.w("OverlayModule", "refreshAddressDebugOverlay failed: ${e.message}")
        }
    }

    /**
     * Builds one fixed demo estimate in the same JSON shape that saveAddressRouteEstimate writes.
     * It adds distanceText, timeText and pricePerKmText fields that the real save path never
     * stores. Distance and time are the same for every sample, and only price fields vary.
     */
    private fun sampleEstimate(
        className: String,
        displayName: String,
        priceText: String,
        pricePerKmText: String,
    ): JSONObject = JSONObject().apply {
        put("class", className)
        put("displayName", displayName)
        put("priceText", priceText)
        put("distanceText", "12.4 км")
        put("timeText", "28 мин")
        put("pricePerKmText", pricePerKmText)
    }

    /**
     * Starts the address overlay and returns whether Android accepted the start request. True only
     * means the request was accepted, not that the service finished starting. On refusal it stores
     * a user-facing error via setLastError, which getAddressFeatureStatus later reports as
     * lastError.
     */
    private fun startAddressOverlayService(context: Context): Boolean {
        return try {
            val intent = Intent(context, AddressDebugOverlayService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
            true
        } catch (e: Exception) {
            AddressDebugOverlayService.setLastError(
                context,
                "Android не разрешил запустить сервис цены: ${e.javaClass.simpleName}: ${e.message.orEmpty()}",
            )
            Log.e("OverlayModule", "Error starting address overlay", e)
            false
        }
    }

    @ReactMethod
    fun startOverlay(promise: Promise) {
        val context = reactApplicationContext
        try {
            val isO = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

            // Проверка разрешения
            if (!Settings.canDrawOverlays(context)) {
                // Не запускаем сервис, но не делаем это "фатальным" — промис разрешаем false
                logWidget("startOverlay blocked: no overlay permission")
                // FLAG_ACTIVITY_NEW_TASK is required because the React application context is not
                // an Activity; without it startActivity throws.
                val intent = Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:${context.packageName}")
                ).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                context.startActivity(intent)
                promise.resolve(false)
                return
            }
            val hasFineLocation =
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED
            val hasCoarseLocation =
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED
            // Either fine or coarse location is enough; the start is blocked only when both are
            // missing.
            if (!hasFineLocation && !hasCoarseLocation) {
                logWidget("startOverlay blocked: no location permission")
                promise.resolve(false)
                return
            }

            logWidget("startOverlay starting service with ACTION_FORCE_FETCH")
            // The same action is sent whether the service is new or already running, so calling
            // startOverlay on a running overlay just triggers a refetch.
            val intent = Intent(context, OverlayService::class.java).apply {
                action = "com.torranix.KazKef.ACTION_FORCE_FETCH"
            }
            if (isO) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
            promise.resolve(true)
            logWidget("startOverlay resolved true")
        } catch (e: Exception) {
            EventLogger.record(context, "start_failed", error = true)
            Log.e("OverlayModule", "Error starting overlay", e)
            promise.resolve(false)
        }
    }

    @ReactMethod
    fun setAuthToken(token: String?, promise: Promise) {
        val authToken = token?.trim().orEmpty()
        try {
            logWidget("setAuthToken present=${authToken.isNotEmpty()}")
            val context = reactApplicationContext
            if (authToken.isEmpty()) {
                context.getSharedPreferences("overlay_prefs", Context.MODE_PRIVATE)
                    .edit()
                    .remove("destination_enabled")
                    .apply()
                AuthTokenStore.save(context, "")
                EventLogger.record(context, "auth_removed")
                context.stopService(Intent(context, OverlayService::class.java))
                promise.resolve(true)
                return
            }
            // Compared after trimming, so " abc " and "abc" count as the same token and resolve
            // false.
            if (AuthTokenStore.getToken(context) == authToken) {
                promise.resolve(false)
                return
            }
            context.getSharedPreferences("overlay_prefs", Context.MODE_PRIVATE)
                .edit()
                .remove("destination_enabled")
                .apply()
            AuthTokenStore.save(context, authToken)
            promise.resolve(true)
        } catch (e: Exception) {
            Log.e("OverlayModule", "Error saving auth token", e)
            promise.resolve(false)
        }
    }

    @ReactMethod
    fun setProfileCity(city: String?, promise: Promise) {
        val prefs = reactApplicationContext.getSharedPreferences("overlay_prefs", Context.MODE_PRIVATE)
        val desired = city?.trim()?.takeIf { it.isNotEmpty() }
        val unchanged = prefs.getString("profile_city", null) == desired
        if (!unchanged) {
            prefs.edit()
                .putString("profile_city", desired)
                .remove("comparison_values")
                .remove("comparison_times")
                .remove("city_cache_key")
                .apply()
        }
        promise.resolve(!unchanged)
    }

    @ReactMethod
    fun setComparisonPin(json: String?, promise: Promise) {
        try {
            val prefs = reactApplicationContext.getSharedPreferences("overlay_prefs", Context.MODE_PRIVATE)
            if (json != null) {
                require(prefs.getBoolean("has_active_subscription", false) &&
                    prefs.getString("subscription_plan_title", "").orEmpty().lowercase().contains("premium")) {
                    "Premium required"
                }
                val pin = JSONObject(json)
                require(pin.getString("id").isNotBlank())
                require(pin.getDouble("lat").isFinite() && pin.getDouble("lat") in -90.0..90.0)
                require(pin.getDouble("lng").isFinite() && pin.getDouble("lng") in -180.0..180.0)
            }
            // Compared as raw strings, so the same pin with different key order or spacing counts
            // as a change and drops the comparison caches.
            if (prefs.getString("comparison_pin", null) != json) {
                prefs.edit()
                    .putString("comparison_pin", json)
                    .remove("comparison_values")
                    .remove("comparison_times")
                    .apply()
            }
            promise.resolve(true)
        } catch (error: Exception) {
            promise.reject("comparison_pin", "Invalid comparison marker", error)
        }
    }

    @ReactMethod
    fun setHasActiveSubscription(value: Boolean, promise: Promise) {
        try {
            logWidget("setHasActiveSubscription value=$value")
            val prefs = reactApplicationContext
                .getSharedPreferences("overlay_prefs", Context.MODE_PRIVATE)
            if (prefs.getBoolean("has_active_subscription", false) == value) {
                promise.resolve(false)
                return
            }
            prefs.edit()
                .putBoolean("has_active_subscription", value)
                .apply()
            promise.resolve(true)
        } catch (e: Exception) {
            Log.e("OverlayModule", "Error saving subscription flag", e)
            promise.resolve(false)
        }
    }

    /** Сохранить коэффициенты и уведомить запущенный оверлей. */
    @ReactMethod
    fun saveCoefficients(coefficientsMap: com.facebook.react.bridge.ReadableMap, promise: Promise) {
        // Expects latitude, longitude, cached and a coefficients array whose items each carry
        // class and coefficient. A missing key, a null array or a null element throws, either
        // through !! or the typed getters, and the call resolves false. Because the store write
        // comes after the whole parse, a failed parse leaves the previous snapshot untouched.
        try {
            val context = reactApplicationContext
            val latitude = coefficientsMap.getDouble("latitude")
            val longitude = coefficientsMap.getDouble("longitude")
            val cached = coefficientsMap.getBoolean("cached")
            val coefficientsArray = coefficientsMap.getArray("coefficients")!!

            val coefficients = mutableListOf<CoefficientItem>()
            // Maps class keys to display labels. Keys not in this table keep their raw key as the
            // label, so "courier" stays "courier".
            val classDisplayNames = mapOf(
                "econom" to "Эконом",
                "business" to "Комфорт",
                "comfortplus" to "Комфорт+",
                "vip" to "Бизнес",
                "premier" to "Премьер",
            )
            for (i in 0 until coefficientsArray.size()) {
                val item = coefficientsArray.getMap(i)!!
                val className = item.getString("class")!!
                val coef = item.getDouble("coefficient")
                val displayName = classDisplayNames[className] ?: className
                coefficients.add(
                    CoefficientItem(
                        classKey = className,
                        coefficient = coef,
                        displayName = displayName
                    )
                )
            }

            // The snapshot is stored before the notify step, so it is already saved when
            // ACTION_DATA_PUSHED reaches the service.
            CoefficientStore.save(
                context,
                CoefficientSnapshot(
                    latitude = latitude,
                    longitude = longitude,
                    coefficients = coefficients,
                    cached = cached
                )
            )
            val isO = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            // Only an already running overlay with permission is notified. A failed send is
            // ignored and the promise still resolves true, because the data itself is stored.
            if (Settings.canDrawOverlays(context) && OverlayService.isRunning(context)) {
                val intent = Intent(context, OverlayService::class.java).apply {
                    action = "com.torranix.KazKef.ACTION_DATA_PUSHED"
                }
                try {
                    if (isO) context.startForegroundService(intent) else context.startService(intent)
                } catch (_: Exception) {
                    // Ошибку уведомления сервиса игнорируем.
                }
            }

            promise.resolve(true)
        } catch (e: Exception) {
            Log.e("OverlayModule", "Error saving coefficients", e)
            promise.resolve(false)
        }
    }

    /**
     * Прочитать последние сохранённые коэффициенты.
     */
    @ReactMethod
    fun getCoefficients(promise: Promise) {
        // Resolves null both when nothing is stored and on any read error, so JS cannot tell the
        // two cases apart.
        try {
            val context = reactApplicationContext
            val snapshot = CoefficientStore.load(context)
            if (snapshot != null) {
                val map = Arguments.createMap().apply {
                    putDouble("latitude", snapshot.latitude)
                    putDouble("longitude", snapshot.longitude)
                    putBoolean("cached", snapshot.cached)
                    // updatedAt is a Long passed as a double, as with the other time and id values
                    // this module returns; millisecond times fit a double exactly.
                    putDouble("timestamp", snapshot.updatedAt.toDouble())

                    val array = Arguments.createArray()
                    snapshot.coefficients.forEach { entry ->
                        array.pushMap(Arguments.createMap().apply {
                            putString("class", entry.classKey)
                            putDouble("coefficient", entry.coefficient)
                            putString("displayName", entry.displayName)
                        })
                    }
                    putArray("coefficients", array)
                }
                promise.resolve(map)
            } else {
                promise.resolve(null)
            }
        } catch (e: Exception) {
            Log.e("OverlayModule", "Error getting coefficients", e)
            promise.resolve(null)
        }
    }

    @ReactMethod
    fun getSelectedClasses(promise: Promise) {
        try {
            val context = reactApplicationContext
            val prefs = context.getSharedPreferences("overlay_prefs", Context.MODE_PRIVATE)
            val raw = prefs.getString("selected_classes", null)
            if (raw.isNullOrEmpty()) {
                promise.resolve(null)
                return
            }

            val array = JSONArray(raw)
            val result = Arguments.createArray()
            for (i in 0 until array.length()) {
                result.pushString(array.getString(i))
            }
            promise.resolve(result)
        } catch (e: Exception) {
            Log.e("OverlayModule", "Error reading selected classes", e)
            promise.resolve(null)
        }
    }

    @ReactMethod
    fun isOverlayRunning(promise: Promise) {
        val context = reactApplicationContext
        promise.resolve(OverlayService.isRunning(context))
    }

    @ReactMethod
    fun stopOverlay(promise: Promise) {
        try {
            val context = reactApplicationContext
            val intent = Intent(context, OverlayService::class.java)
            EventLogger.record(context, "stop_requested")
            context.stopService(intent)
            logWidget("stopOverlay requested")
            promise.resolve(true)
        } catch (e: Exception) {
            Log.e("OverlayModule", "Error stopping overlay", e)
            promise.resolve(false)
        }
    }

    /**
     * Дёргает сервис оверлея на внеочередной fetch.
     */
    @ReactMethod
    fun pingOverlayFetchNow() {
        val context = reactApplicationContext
        val isO = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        if (!Settings.canDrawOverlays(context)) {
            logWidget("pingOverlayFetchNow skipped: no overlay permission")
            return
        }
        if (!OverlayService.isRunning(context)) {
            logWidget("pingOverlayFetchNow skipped: service not running")
            return
        }
        val intent = Intent(context, OverlayService::class.java).apply {
            action = "com.torranix.KazKef.ACTION_FORCE_FETCH"
        }
        try {
            if (isO) context.startForegroundService(intent) else context.startService(intent)
            logWidget("pingOverlayFetchNow sent")
        } catch (e: Exception) {
            logWidget("pingOverlayFetchNow failed: ${e.message}")
        }
    }

    /**
     * Сообщает запущенному оверлею, что данные обновлены.
     */
    @ReactMethod
    fun notifyOverlayDataPushed() {
        val context = reactApplicationContext
        val isO = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        if (!Settings.canDrawOverlays(context)) {
            logWidget("notifyOverlayDataPushed skipped: no overlay permission")
            return
        }
        if (!OverlayService.isRunning(context)) {
            logWidget("notifyOverlayDataPushed skipped: service not running")
            return
        }
        val intent = Intent(context, OverlayService::class.java).apply {
            action = "com.torranix.KazKef.ACTION_DATA_PUSHED"
        }
        try {
            if (isO) context.startForegroundService(intent) else context.startService(intent)
            logWidget("notifyOverlayDataPushed sent")
        } catch (e: Exception) {
            logWidget("notifyOverlayDataPushed failed: ${e.message}")
        }
    }

    /** Сколько процентов фон должен быть прозрачным: ограничиваем 0..90. */
    @ReactMethod
    fun setOverlayBgTransparency(percent: Double, promise: Promise) {
        try {
            val clamped = percent.coerceIn(0.0, 90.0)
            val alpha = (clamped / 100.0).toFloat()
            reactApplicationContext
                .getSharedPreferences("overlay_prefs", Context.MODE_PRIVATE)
                .edit()
                .putFloat("bg_alpha", 1f - alpha)
                .apply()
            promise.resolve(true)
        } catch (e: Exception) {
            Log.e("OverlayModule", "Error saving bg transparency", e)
            promise.resolve(false)
        }
    }

    /** Отдаём текущую прозрачность фона в % (0..100). */
    @ReactMethod
    fun getOverlayBgTransparency(promise: Promise) {
        try {
            val prefs = reactApplicationContext.getSharedPreferences("overlay_prefs", Context.MODE_PRIVATE)
            val alpha = prefs.getFloat("bg_alpha", 0.85f)
            val transparencyPercent = ((1f - alpha) * 100f).coerceIn(0f, 100f)
            promise.resolve(transparencyPercent.toDouble())
        } catch (e: Exception) {
            Log.e("OverlayModule", "Error reading bg transparency", e)
            promise.resolve(15.0)
        }
    }

    @ReactMethod
    fun setOverlayTextSize(size: Double, promise: Promise) {
        try {
            val clamped = size.coerceIn(10.0, 35.0).toFloat()
            reactApplicationContext
                .getSharedPreferences("overlay_prefs", Context.MODE_PRIVATE)
                .edit()
                .putFloat("text_size", clamped)
                .apply()
            promise.resolve(true)
        } catch (e: Exception) {
            Log.e("OverlayModule", "Error saving text size", e)
            promise.resolve(false)
        }
    }

    @ReactMethod
    fun setDestinationEnabled(enabled: Boolean, promise: Promise) {
        val prefs = reactApplicationContext.getSharedPreferences("overlay_prefs", Context.MODE_PRIVATE)
        prefs.edit().putBoolean("destination_enabled", enabled).apply()
        promise.resolve(true)
    }

    @ReactMethod
    fun getDestinationEnabled(promise: Promise) {
        val prefs = reactApplicationContext.getSharedPreferences("overlay_prefs", Context.MODE_PRIVATE)
        promise.resolve(prefs.getBoolean("destination_enabled", false))
    }

    // Сохраняет доступ к такси и доставке одним вызовом
    @ReactMethod
    fun setSubscriptionAccess(taxiAccess: Boolean, deliveryAccess: Boolean, promise: Promise) {
        try {
            logWidget("setSubscriptionAccess taxi=$taxiAccess delivery=$deliveryAccess")
            val prefs = reactApplicationContext.getSharedPreferences("overlay_prefs", Context.MODE_PRIVATE)
            val changed =
                prefs.getBoolean("taxi_access", false) != taxiAccess ||
                    prefs.getBoolean("delivery_access", false) != deliveryAccess
            if (!changed) {
                promise.resolve(false)
                return
            }
            prefs.edit()
                .putBoolean("taxi_access", taxiAccess)
                .putBoolean("delivery_access", deliveryAccess)
                .apply()
            promise.resolve(true)
        } catch (e: Exception) {
            Log.e("OverlayModule", "Error saving subscription access", e)
            promise.resolve(false)
        }
    }

    @ReactMethod
    fun setSubscriptionPlanTitle(title: String?, promise: Promise) {
        try {
            val normalizedTitle = title
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
                ?: "KazkefFree"
            logWidget("setSubscriptionPlanTitle title=$normalizedTitle")
            val prefs = reactApplicationContext
                .getSharedPreferences("overlay_prefs", Context.MODE_PRIVATE)
            if ((prefs.getString("subscription_plan_title", "KazkefFree") ?: "KazkefFree") == normalizedTitle) {
                promise.resolve(false)
                return
            }
            prefs.edit()
                .putString("subscription_plan_title", normalizedTitle)
                .apply()
            promise.resolve(true)
        } catch (e: Exception) {
            Log.e("OverlayModule", "Error saving subscription plan title", e)
            promise.resolve(false)
        }
    }

    // Проверка разрешения на overlay ("Поверх других приложений")
    @ReactMethod
    fun checkOverlayPermission(promise: Promise) {
        // Only reports the current grant; unlike startOverlay, it never opens the settings screen.
        promise.resolve(Settings.canDrawOverlays(reactApplicationContext))
    }

    @ReactMethod
    fun requestIgnoreBatteryOptimizations(promise: Promise) {
        val context = reactApplicationContext
        try {
            if (isBatteryUnrestricted(context)) {
                promise.resolve(true)
                return
            }

            val directIntent = Intent(
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:${context.packageName}"),
            ).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(directIntent)
            promise.resolve(true)
        } catch (e: Exception) {
            Log.w("OverlayModule", "Direct battery optimization request failed", e)
            try {
                val settingsIntent = Intent(
                    Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
                ).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(settingsIntent)
                promise.resolve(true)
            } catch (settingsError: Exception) {
                Log.e("OverlayModule", "Battery optimization settings failed", settingsError)
                promise.resolve(false)
            }
        }
    }

    @ReactMethod
    fun getWidgetPin(promise: Promise) {
        try {
            val prefs = reactApplicationContext.getSharedPreferences("overlay_prefs", Context.MODE_PRIVATE)
            val id = prefs.getString("widget_pin_id", null)
            // A missing coordinate with a present id reads as 0, placing the pin at 0,0.
            if (id == null) { promise.resolve(null); return }
            val result = Arguments.createMap().apply {
                putString("id", id)
                putDouble("lat", prefs.getFloat("widget_pin_lat", 0f).toDouble())
                putDouble("lon", prefs.getFloat("widget_pin_lon", 0f).toDouble())
            }
            promise.resolve(result)
        } catch (e: Exception) {
            Log.e("OverlayModule", "Error getWidgetPin", e)
            promise.resolve(null)
        }
    }

    @ReactMethod
    fun setWidgetPin(lat: Double, lon: Double, id: String, promise: Promise) {
        try {
            reactApplicationContext.getSharedPreferences("overlay_prefs", Context.MODE_PRIVATE).edit()
                .putString("widget_pin_id", id)
                .putFloat("widget_pin_lat", lat.toFloat())
                .putFloat("widget_pin_lon", lon.toFloat())
                .apply()
            logWidget("setWidgetPin id=$id lat=$lat lon=$lon")
            promise.resolve(true)
        } catch (e: Exception) {
            Log.e("OverlayModule", "Error setWidgetPin", e)
            promise.resolve(false)
        }
    }

    @ReactMethod
    fun clearWidgetPin(promise: Promise) {
        try {
            reactApplicationContext.getSharedPreferences("overlay_prefs", Context.MODE_PRIVATE).edit()
                .remove("widget_pin_id")
                .remove("widget_pin_lat")
                .remove("widget_pin_lon")
                .apply()
            logWidget("clearWidgetPin")
            promise.resolve(true)
        } catch (e: Exception) {
            Log.e("OverlayModule", "Error clearWidgetPin", e)
            promise.resolve(false)
        }
    }

    @ReactMethod
    fun getWidgetUseGps(promise: Promise) {
        try {
            val prefs = reactApplicationContext.getSharedPreferences("overlay_prefs", Context.MODE_PRIVATE)
            promise.resolve(prefs.getBoolean("widget_use_gps", false))
        } catch (e: Exception) {
            Log.e("OverlayModule", "Error reading widget_use_gps", e)
            promise.resolve(false)
        }
    }

    @ReactMethod
    fun setWidgetUseGps(value: Boolean, promise: Promise) {
        try {
            reactApplicationContext.getSharedPreferences("overlay_prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("widget_use_gps", value).apply()
            logWidget("setWidgetUseGps value=$value")
            promise.resolve(true)
        } catch (e: Exception) {
            Log.e("OverlayModule", "Error saving widget_use_gps", e)
            promise.resolve(false)
        }
    }

    @ReactMethod
    fun getWidgetDeliveryDistanceKm(promise: Promise) {
        try {
            val prefs = reactApplicationContext.getSharedPreferences("overlay_prefs", Context.MODE_PRIVATE)
            promise.resolve(prefs.getFloat("widget_delivery_distance_km", 3f).toDouble())
        } catch (e: Exception) {
            Log.e("OverlayModule", "Error reading widget delivery distance", e)
            promise.resolve(3.0)
        }
    }

    @ReactMethod
    fun setWidgetDeliveryDistanceKm(value: Double, promise: Promise) {
        try {
            val allowedValues = listOf(3.0, 6.0, 10.0, 15.0)
            val normalized = allowedValues.minByOrNull { kotlin.math.abs(it - value) } ?: 3.0
            val prefs = reactApplicationContext.getSharedPreferences("overlay_prefs", Context.MODE_PRIVATE)
            val current = prefs.getFloat("widget_delivery_distance_km", 3f).toDouble()
            // The 0.001 tolerance absorbs the float round trip of the stored value. An unchanged
            // distance resolves false and skips the refetch.
            if (kotlin.math.abs(current - normalized) < 0.001) {
                promise.resolve(false)
                return
            }
            prefs.edit().putFloat("widget_delivery_distance_km", normalized.toFloat()).apply()
            logWidget("setWidgetDeliveryDistanceKm value=$normalized")

            val context = reactApplicationContext
            // A refetch is requested only from a running overlay, without an overlay-permission
            // check. A failed send is logged and the call still resolves true, since the value is
            // already stored.
            if (OverlayService.isRunning(context)) {
                val refreshIntent = Intent(context, OverlayService::class.java).apply {
                    action = "com.torranix.KazKef.ACTION_FORCE_FETCH"
                }
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(refreshIntent)
                    } else {
                        context.startService(refreshIntent)
                    }
                } catch (e: Exception) {
                    Log.w("OverlayModule", "Failed to refresh overlay delivery distance", e)
                }
            }

            promise.resolve(true)
        } catch (e: Exception) {
            Log.e("OverlayModule", "Error saving widget delivery distance", e)
            promise.resolve(false)
        }
    }

    @ReactMethod
    fun isAddressDebugOverlayEnabled(promise: Promise) {
        promise.resolve(AddressDebugOverlayService.isEnabled(reactApplicationContext))
    }

    @ReactMethod
    fun isAddressDebugOverlayRunning(promise: Promise) {
        promise.resolve(AddressDebugOverlayService.isRunning(reactApplicationContext))
    }

    @ReactMethod
    fun setAddressRouteCity(city: String?, promise: Promise) {
        try {
            AddressDebugOverlayService.setCity(reactApplicationContext, city)
            promise.resolve(true)
        } catch (e: Exception) {
            Log.e("OverlayModule", "Error saving address route city", e)
            promise.resolve(false)
        }
    }

    @ReactMethod
    fun isAddressAccessibilityEnabled(promise: Promise) {
        val context = reactApplicationContext
        val serviceClassName = AddressCaptureAccessibilityService::class.java.name
        promise.resolve(isAccessibilityServiceEnabled(context, serviceClassName))
    }

    @ReactMethod
    fun getAddressFeatureStatus(promise: Promise) {
        try {
            val context = reactApplicationContext
            val fineGranted =
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED
            val coarseGranted =
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED
            val serviceClassName = AddressCaptureAccessibilityService::class.java.name
            val status = Arguments.createMap().apply {
                putBoolean("enabled", AddressDebugOverlayService.isEnabled(context))
                putBoolean("running", AddressDebugOverlayService.isRunning(context))
                putBoolean(
                    "accessibilityEnabled",
                    isAccessibilityServiceEnabled(context, serviceClassName),
                )
                putBoolean(
                    "accessibilityConnected",
                    AddressCaptureAccessibilityService.isConnected(),
                )
                putBoolean("overlayGranted", Settings.canDrawOverlays(context))
                putBoolean("locationGranted", fineGranted || coarseGranted)
                putBoolean("batteryUnrestricted", isBatteryUnrestricted(context))
                // Heartbeat and error times are Longs passed as doubles.
                putDouble("lastHeartbeatAt", AddressDebugOverlayService.lastHeartbeat(context).toDouble())
                putString("lastError", AddressDebugOverlayService.lastError(context))
                putDouble("lastErrorAt", AddressDebugOverlayService.lastErrorAt(context).toDouble())
                putString("manufacturer", Build.MANUFACTURER ?: "")
            }
            promise.resolve(status)
        } catch (e: Exception) {
            Log.e("OverlayModule", "Error reading address feature status", e)
            promise.reject("ADDRESS_STATUS_ERROR", e)
        }
    }

    @ReactMethod
    fun repairAddressDebugOverlay(promise: Promise) {
        val context = reactApplicationContext
        if (!AddressDebugOverlayService.isEnabled(context)) {
            promise.resolve(false)
            return
        }
        if (!Settings.canDrawOverlays(context)) {
            AddressDebugOverlayService.setLastError(
                context,
                "Нет разрешения на показ поверх приложений",
            )
            promise.resolve(false)
            return
        }
        if (AddressDebugOverlayService.isRunning(context)) {
            promise.resolve(true)
            return
        }
        promise.resolve(startAddressOverlayService(context))
    }

    @ReactMethod
    fun startAddressDebugOverlay(promise: Promise) {
        val context = reactApplicationContext
        try {
            if (!Settings.canDrawOverlays(context)) {
                val intent = Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:${context.packageName}"),
                ).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                context.startActivity(intent)
                promise.resolve(false)
                return
            }

            AddressDebugOverlayService.setEnabled(context, true)
            val started = startAddressOverlayService(context)
            if (!started) AddressDebugOverlayService.setEnabled(context, false)
            promise.resolve(started)
        } catch (e: Exception) {
            AddressDebugOverlayService.setEnabled(context, false)
            AddressDebugOverlayService.setLastError(
                context,
                "Не удалось включить цену до принятия: ${e.javaClass.simpleName}: ${e.message.orEmpty()}",
            )
            Log.e("OverlayModule", "Error starting address debug overlay", e)
            promise.resolve(false)
        }
    }

    @ReactMethod
    fun stopAddressDebugOverlay(promise: Promise) {
        try {
            val context = reactApplicationContext
            AddressDebugOverlayService.setEnabled(context, false)
            context.stopService(Intent(context, AddressDebugOverlayService::class.java))
            AddressDebugOverlayService.markStopped()
            promise.resolve(true)
        } catch (e: Exception) {
            Log.e("OverlayModule", "Error stopping address debug overlay", e)
            promise.resolve(false)
        }
    }

    @ReactMethod
    fun openAddressAccessibilitySettings(promise: Promise) {
        try {
            val intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK,
            )
            reactApplicationContext.startActivity(intent)
            promise.resolve(true)
        } catch (e: Exception) {
            Log.e("OverlayModule", "Error opening accessibility settings", e)
            promise.resolve(false)
        }
    }

    @ReactMethod
    fun openAddressOverlaySettings(promise: Promise) {
        val context = reactApplicationContext
        try {
            val intent = Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:${context.packageName}"),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            promise.resolve(true)
        } catch (e: Exception) {
            Log.e("OverlayModule", "Error opening overlay settings", e)
            promise.resolve(false)
        }
    }

    @ReactMethod
    fun getAddressRouteRequest(promise: Promise) {
        try {
            val prefs = reactApplicationContext
                .getSharedPreferences("address_debug_prefs", Context.MODE_PRIVATE)
            val status = prefs.getString("route_status", "idle") ?: "idle"
            val requestId = prefs.getLong("route_request_id", 0L)
            val result = Arguments.createMap().apply {
                putDouble("requestId", requestId.toDouble())
                putString("status", status)
                putString("pickupAddress", prefs.getString("pickup_address", "") ?: "")
                putString(
                    "destinationAddress",
                    prefs.getString("destination_address", "") ?: "",
                )
            }
            promise.resolve(result)
        } catch (e: Exception) {
            Log.e("OverlayModule", "Error reading address route request", e)
            promise.resolve(null)
        }
    }

    @ReactMethod
    fun saveAddressRouteEstimate(result: com.facebook.react.bridge.ReadableMap, promise: Promise) {
        try {
            val requestId = if (result.hasKey("requestId")) {
                result.getDouble("requestId").toLong()
            } else {
                System.currentTimeMillis()
            }
            val pickupAddress = if (result.hasKey("pickupAddress")) {
                result.getString("pickupAddress")
            } else {
                null
            }
            val destinationAddress = if (result.hasKey("destinationAddress")) {
                result.getString("destinationAddress")
            } else {
                null
            }
            val estimates = result.getArray("estimates")
            val serializedEstimates = JSONArray()
            // A null estimates array gives zero iterations and stores an empty JSON array; null
            // entries are skipped.
            for (index in 0 until (estimates?.size() ?: 0)) {
                val estimate = estimates?.getMap(index) ?: continue
                serializedEstimates.put(
                    JSONObject().apply {
                        put("class", estimate.getString("class") ?: "")
                        put("displayName", estimate.getString("displayName") ?: "")
                        put("priceText", estimate.getString("priceText") ?: "")
                    },
                )
            }

            reactApplicationContext
                .getSharedPreferences("address_debug_prefs", Context.MODE_PRIVATE)
                .edit()
                .putLong("route_request_id", requestId)
                .putString("route_status", "success")
                .putString("route_message", "Готово")
                .putString("route_estimates", serializedEstimates.toString())
                .putLong("updated_at", System.currentTimeMillis())
                .apply {
                    if (!pickupAddress.isNullOrBlank()) putString("pickup_address", pickupAddress)
                    if (!destinationAddress.isNullOrBlank()) {
                        putString("destination_address", destinationAddress)
                    }
                    if (result.hasKey("pickupLat")) {
                        putFloat("route_pickup_lat", result.getDouble("pickupLat").toFloat())
                    }
                    if (result.hasKey("pickupLon")) {
                        putFloat("route_pickup_lon", result.getDouble("pickupLon").toFloat())
                    }
                    if (result.hasKey("destinationLat")) {
                        putFloat("route_destination_lat", result.getDouble("destinationLat").toFloat())
                    }
                    if (result.hasKey("destinationLon")) {
                        putFloat("route_destination_lon", result.getDouble("destinationLon").toFloat())
                    }
                }
                .apply()
            // Runs right after the asynchronous apply(). SharedPreferences updates its in-memory
            // values immediately, so reads in this process already see the new data.
            refreshAddressDebugOverlay()
            promise.resolve(true)
        } catch (e: Exception) {
            Log.e("OverlayModule", "Error saving address route estimate", e)
            promise.resolve(false)
        }
    }

    @ReactMethod
    fun setAddressRouteEstimateStatus(
        requestId: Double,
        status: String,
        message: String?,
        promise: Promise,
    ) {
        try {
            reactApplicationContext
                .getSharedPreferences("address_debug_prefs", Context.MODE_PRIVATE)
                .edit()
                .putLong("route_request_id", requestId.toLong())
                .putString("route_status", status)
                .putString("route_message", message.orEmpty())
                .putLong("updated_at", System.currentTimeMillis())
                .apply()
            refreshAddressDebugOverlay()
            promise.resolve(true)
        } catch (e: Exception) {
            Log.e("OverlayModule", "Error saving address route status", e)
            promise.resolve(false)
        }
    }

    @ReactMethod
    fun showAddressPriceSample(promise: Promise) {
        val context = reactApplicationContext
        // Тестовый сценарий доступен только в staging-сборке.
        if (!context.packageName.endsWith(".staging")) {
            promise.resolve("unavailable")
            return
        }
        if (!AddressDebugOverlayService.isRunning(context)) {
            promise.resolve("not_running")
            return
        }

        val sample = JSONArray()
            .put(sampleEstimate("econom", "Эконом", "≈ 1 160 ₸", "94 ₸/км"))
            .put(sampleEstimate("business", "Комфорт", "≈ 1 480 ₸", "119 ₸/км"))
            .put(sampleEstimate("comfortplus", "Комфорт+", "≈ 2 350 ₸", "190 ₸/км"))
            .put(sampleEstimate("vip", "Бизнес", "≈ 12 480 ₸", "1 006 ₸/км"))

        try {
            reactApplicationContext
                .getSharedPreferences("address_debug_prefs", Context.MODE_PRIVATE)
                .edit()
                .putLong("route_request_id", System.currentTimeMillis())
                .putString("route_status", "success")
                .putString("route_message", "Готово")
                .putString("route_estimates", sample.toString())
                .putLong("updated_at", System.currentTimeMillis())
                .apply()
            refreshAddressDebugOverlay()
            promise.resolve("shown")
        } catch (e: Exception) {
            Log.e("OverlayModule", "showAddressPriceSample failed", e)
            promise.resolve("unavailable")
        }
    }

    private fun logWidget(message: String) {
    }

    /**
     * Только для staging-сборки: через 250 мс бросает SentryDiagnosticCrash на главном потоке.
     * В остальных сборках метод просто отклоняет промис.
     */
    @ReactMethod
    fun crashForDiagnostics(promise: Promise) {
        if (!reactApplicationContext.packageName.endsWith(".staging")) {
            promise.reject("DIAGNOSTICS_DISABLED", "Available in staging only")
            return
        }
        // The promise is resolved before the delayed throw runs, so the JS call completes before
        // the main thread throws.
        android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(
            { throw SentryDiagnosticCrash() },
            250,
        )
        promise.resolve(null)
    }

    @ReactMethod
    fun supportsMixedClasses(promise: Promise) {
        promise.resolve(true)
    }

    @ReactMethod
    fun setSelectedClasses(classes: com.facebook.react.bridge.ReadableArray, promise: Promise) {
        try {
            val list = mutableListOf<String>()
            for (i in 0 until classes.size()) {
                classes.getString(i)?.let { list.add(it) }
            }
            val json = JSONArray(list).toString()
            val prefs = reactApplicationContext
                .getSharedPreferences("overlay_prefs", Context.MODE_PRIVATE)
            val existing = prefs.getString("selected_classes", null)
            val tapsiMode = list.any { it in DELIVERY_CLASS_IDS } && list.none { it in TAXI_CLASS_IDS }
            // The unchanged branch still applies the GPS override, so a pin set after the last
            // selection is cleared again by an identical call, which still resolves false.
            if (existing == json) {
                if (tapsiMode) {
                    prefs.edit()
                        .putBoolean("widget_use_gps", true)
                        .remove("widget_pin_id")
                        .remove("widget_pin_lat")
                        .remove("widget_pin_lon")
                        .apply()
                }
                promise.resolve(false)
                return
            }
            // The selection and the GPS/pin changes go into one editor, so they are committed
            // together.
            val editor = prefs.edit()
                .putString("selected_classes", json)
            if (tapsiMode) {
                editor.putBoolean("widget_use_gps", true)
                    .remove("widget_pin_id")
                    .remove("widget_pin_lat")
                    .remove("widget_pin_lon")
            }
            editor.apply()

            val context = reactApplicationContext
            if (OverlayService.isRunning(context)) {
                val refreshIntent = Intent(context, OverlayService::class.java).apply {
                    action = "com.torranix.KazKef.ACTION_FORCE_FETCH"
                }
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(refreshIntent)
                    } else {
                        context.startService(refreshIntent)
                    }
                } catch (e: Exception) {
                    Log.w("OverlayModule", "Failed to refresh overlay classes", e)
                }
            }
            promise.resolve(true)
        } catch (e: Exception) {
            Log.e("OverlayModule", "Error saving selected classes", e)
            promise.resolve(false)
        }
    }

    /**
     * Holds the class ids that setSelectedClasses uses to detect a delivery-only selection.
     * TAXI_CLASS_IDS lists the same keys as the display-name table in saveCoefficients.
     */
    companion object {
        private val TAXI_CLASS_IDS = setOf("econom", "business", "comfortplus", "vip", "premier")
        private val DELIVERY_CLASS_IDS = setOf("courier", "express")
    }
}
