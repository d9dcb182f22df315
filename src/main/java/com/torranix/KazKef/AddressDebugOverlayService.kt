package com.torranix.KazKef

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.WindowManager
import android.widget.TextView
import androidx.core.app.NotificationCompat
import org.json.JSONArray

/**
 * Foreground service of the price-before-accept overlay. Its state lives in "address_debug_prefs",
 * next to the route that the capture service and JS write there; the window shows that route and
 * its estimates and is redrawn on ACTION_REFRESH.
 */
class AddressDebugOverlayService : Service() {

    companion object {
        private const val PREFS = "address_debug_prefs"
        private const val ACTION_REFRESH = "com.torranix.KazKef.ADDRESS_DEBUG_REFRESH"
        private const val CHANNEL_ID = "AddressDebugChannel"
        private const val NOTIFICATION_ID = 1002
        private const val HEARTBEAT_MS = 60_000L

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

        /** Redraws a running overlay after the route in the prefs changed. */
        fun refresh(ctx: Context) {
            if (!running) return
            val intent = Intent(ctx, AddressDebugOverlayService::class.java).setAction(ACTION_REFRESH)
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(intent) else ctx.startService(intent)
            } catch (e: Exception) {
                setLastError(ctx, "Не удалось обновить цену: ${e.javaClass.simpleName}")
            }
        }
    }

    private val handler = Handler(Looper.getMainLooper())
    private var panel: TextView? = null
    private var windowManager: WindowManager? = null

    private val heartbeat = object : Runnable {
        override fun run() {
            prefs(this@AddressDebugOverlayService).edit().putLong("last_heartbeat", System.currentTimeMillis()).apply()
            handler.postDelayed(this, HEARTBEAT_MS)
        }
    }

    override fun onCreate() {
        super.onCreate()
        running = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, "Price before accept", NotificationManager.IMPORTANCE_LOW)
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
        }
        heartbeat.run()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            startForeground(NOTIFICATION_ID, buildNotification())
        } catch (e: Exception) {
            setLastError(this, "Android не разрешил показ цены: ${e.javaClass.simpleName}")
            stopSelf()
            return START_NOT_STICKY
        }
        if (panel == null) showPanel() else render()
        return START_STICKY
    }

    private fun buildNotification(): Notification =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Цена до принятия")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setSilent(true)
            .build()

    private fun showPanel() {
        val view = TextView(this).apply {
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.argb(220, 0, 0, 0))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            val pad = (8 * resources.displayMetrics.density).toInt()
            setPadding(pad, pad, pad, pad)
        }
        val target = OverlayWindowHost.createOverlayTarget(this)
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            target.type,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            PixelFormat.TRANSLUCENT,
        ).apply {
            gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        }
        try {
            target.windowManager.addView(view, params)
            panel = view
            windowManager = target.windowManager
            render()
        } catch (e: Exception) {
            setLastError(this, "Не удалось показать окно цены: ${e.javaClass.simpleName}: ${e.message.orEmpty()}")
        }
    }

    /** Pickup → destination, the status message, then each estimate once the route is priced. */
    private fun render() {
        val view = panel ?: return
        val prefs = prefs(this)
        val pickup = prefs.getString("pickup_address", "").orEmpty()
        val destination = prefs.getString("destination_address", "").orEmpty()
        val status = prefs.getString("route_status", "idle") ?: "idle"
        val lines = mutableListOf<String>()
        lines += if (pickup.isEmpty()) "Ждём заказ…" else "$pickup → ${destination.ifEmpty { "?" }}"
        val message = prefs.getString("route_message", null)?.takeIf { it.isNotBlank() }
        (message ?: if (status == "pending") "Считаем цену…" else status.takeIf { it != "idle" })?.let { lines += it }
        if (status == "success") {
            val estimates = try {
                JSONArray(prefs.getString("route_estimates", "[]") ?: "[]")
            } catch (_: Exception) {
                JSONArray()
            }
            for (i in 0 until estimates.length()) {
                val estimate = estimates.getJSONObject(i)
                lines += "${estimate.optString("displayName")}  ${estimate.optString("priceText")}"
            }
        }
        view.text = lines.joinToString("\n")
    }

    override fun onDestroy() {
        handler.removeCallbacks(heartbeat)
        panel?.let { view -> windowManager?.let { OverlayWindowHost.detachView(view, it) } }
        panel = null
        markStopped()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
