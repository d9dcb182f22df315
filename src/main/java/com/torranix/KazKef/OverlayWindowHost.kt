/*
 * Chooses which WindowManager and window type overlay views use, and keeps a set of change
 * callbacks. createOverlayTarget prefers the running accessibility service with an
 * accessibility-overlay window and otherwise falls back to an app-overlay window from the caller's
 * context. detachView removes a view from whichever of several managers holds it.
 */
package com.torranix.KazKef

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.WindowManager
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Выбор WindowManager и типа окна для оверлеев и уведомление слушателей.
 */
object OverlayWindowHost {

    /**
     * Notification iterates over a snapshot, so listeners may be added or removed from any thread,
     * even while callbacks run; removal needs the same function object that was added.
     */
    private val listeners = CopyOnWriteArraySet<() -> Unit>()
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Вызывает всех слушателей на главном потоке; ошибки слушателей игнорируются. */
    fun notifyListenersOnMain() {
        val run = Runnable {
            for (listener in listeners) {
                // A listener that throws is skipped so the remaining ones still run.
                runCatching { listener() }
            }
        }
        // On the main thread listeners run before this returns; from other threads they run later.
        if (Looper.myLooper() == Looper.getMainLooper()) run.run() else mainHandler.post(run)
    }

    fun addListener(listener: () -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: () -> Unit) {
        listeners.remove(listener)
    }

    /** Окно accessibility-оверлея, если сервис запущен, иначе обычное окно поверх приложений. */
    fun createOverlayTarget(context: Context): OverlayTarget {
        val service = AddressCaptureAccessibilityService.currentInstance()
        if (service != null) {
            // Accessibility-overlay windows must be added through the accessibility service's own
            // WindowManager, so its manager is used rather than the context's.
            val wm = service.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            return OverlayTarget(wm, WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY, useAccessibility = true)
        }
        return createWindowTarget(context)
    }

    /** Окно поверх приложений через WindowManager переданного контекста. */
    fun createWindowTarget(context: Context): OverlayTarget {
        // From Android 8.0, TYPE_APPLICATION_OVERLAY is the window type for drawing over other
        // apps; older versions use TYPE_PHONE.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        } else {
            @Suppress("DEPRECATION")
            WindowManager.LayoutParams.TYPE_PHONE
        }
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        return OverlayTarget(wm, type, useAccessibility = false)
    }

    /**
     * Снимает view, перебирая менеджеры с последнего к первому; останавливается
     * на первом успешном снятии.
     */
    fun detachView(view: View, vararg wms: WindowManager) {
        // The last manager passed is tried first; a manager that does not hold the view throws,
        // which is logged by exception class before trying the next. If none succeeds, nothing is
        // thrown.
        for (wm in wms.asList().reversed()) {
            try {
                wm.removeViewImmediate(view)
                return
            } catch (e: Exception) {
                Log.w("OverlayWindowHost", "detach: ${e.javaClass.simpleName}")
            }
        }
    }

    /** Задержки повторных попыток, мс. */
    val retryDelays = longArrayOf(1_000L, 3_000L, 10_000L)

    /**
     * useAccessibility tells callers whether windowManager belongs to the accessibility service.
     */
    class OverlayTarget(
        val windowManager: WindowManager,
        val type: Int,
        val useAccessibility: Boolean,
    )
}
