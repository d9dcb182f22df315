package com.torranix.KazKef

import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

/**
 * Brings the coefficient overlay back after the app has updated itself: the update kills the
 * process, so "overlay_running" in overlay_prefs (mirrored by OverlayService.setRunning) is still
 * set when the overlay ran before it.
 */
class AppUpdatedReceiver : BroadcastReceiver() {

    companion object {
        /**
         * Called just before the update is committed: while the overlay runs, its notification is
         * posted under the service's id so it stays shown while the process is replaced.
         */
        fun prepare(ctx: Context, notification: Notification) {
            if (!OverlayService.isRunning(ctx)) return
            ctx.getSystemService(NotificationManager::class.java)?.notify(OverlayService.OVERLAY_NOTIFICATION_ID, notification)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_MY_PACKAGE_REPLACED) return
        val prefs = context.getSharedPreferences("overlay_prefs", Context.MODE_PRIVATE)
        if (!prefs.getBoolean("overlay_running", false)) return
        val service = Intent(context, OverlayService::class.java)
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(service) else context.startService(service)
        } catch (e: Exception) {
            Log.w("AppUpdatedReceiver", "overlay restart refused: ${e.javaClass.simpleName}")
        }
    }
}
