package com.torranix.KazKef

import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Brings the coefficient overlay back after the app has updated itself.
 */
class AppUpdatedReceiver : BroadcastReceiver() {

    companion object {
        /** OverlayService's foreground notification id. */
        private const val OVERLAY_NOTIFICATION_ID = 1001

        /**
         * Called just before the update is committed: while the overlay runs, its notification is
         * posted under the service's id so it stays shown while the process is replaced.
         */
        fun prepare(ctx: Context, notification: Notification) {
            if (!OverlayService.isRunning(ctx)) return
            ctx.getSystemService(NotificationManager::class.java)?.notify(OVERLAY_NOTIFICATION_ID, notification)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {}
}
