/*
 * The device's part for the address capture: an order-offer screen drawn from text, and the
 * screenshot that shows it. Under Robolectric a screenshot arrives as an unusable 1x1 hardware
 * buffer, so ShadowScreenshotBitmap turns it into the screen set here, as the device would.
 */
package com.torranix.KazKef.example

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorSpace
import android.graphics.Paint
import android.hardware.HardwareBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNativeBitmap

/** A 1080x2400 order offer: "Пропустить" on top, the pickup time, two addresses, "Принять". */
fun orderScreen(pickup: String, destination: String, dark: Boolean = false, anchor: String = "Подача 5 мин"): Bitmap {
    val screen = Bitmap.createBitmap(1080, 2400, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(screen)
    canvas.drawColor(if (dark) Color.rgb(24, 24, 28) else Color.WHITE)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = if (dark) Color.rgb(235, 235, 235) else Color.rgb(20, 20, 20)
        textSize = 52f
    }
    paint.textAlign = Paint.Align.CENTER
    canvas.drawText("Пропустить", 540f, 210f, paint)
    paint.textAlign = Paint.Align.LEFT
    for ((text, y) in listOf(anchor to 520f, pickup to 700f, destination to 880f, "Принять" to 1120f)) {
        canvas.drawText(text, 60f, y, paint)
    }
    return screen
}

@Implements(value = Bitmap::class, minSdk = 26, isInAndroidSdk = false, callNativeMethodsByDefault = true)
class ShadowScreenshotBitmap : ShadowNativeBitmap() {
    companion object {
        /** What the screen shows when the next screenshot is taken. */
        @Volatile var screen: Bitmap? = null

        @JvmStatic
        @Implementation
        fun wrapHardwareBuffer(@Suppress("UNUSED_PARAMETER") buffer: HardwareBuffer, @Suppress("UNUSED_PARAMETER") colorSpace: ColorSpace?): Bitmap? =
            screen?.copy(Bitmap.Config.ARGB_8888, false)
    }
}
