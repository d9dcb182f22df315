/*
 * Checks OcrEngine on bitmaps drawn by orderScreen. It reads both addresses from light and dark
 * screens. A screen without the expected anchor line comes back as layout "no_card" with no
 * pickup. An action word ends the address block. isSkipScreen is true for an order screen and
 * false for a blank one.
 */
package com.torranix.KazKef

import android.app.Application
import com.torranix.KazKef.example.orderScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** OcrEngine reads rendered order screens through the Tesseract stand-in. */
@RunWith(RobolectricTestRunner::class)
class OcrEngineTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun recognizeOrderReadsBothAddresses() {
        // The !! fails the test if recognizeOrder returns null.
        val result = OcrEngine.recognizeOrder(app, orderScreen("ул. Абая 10", "Сатпаева 3"))!!
        assertEquals("ул. Абая 10" to "Сатпаева 3", result.pickup to result.destination)
    }

    @Test
    fun darkScreenIsInvertedAndRead() {
        val screen = orderScreen("Достык 25", "Жандосова 58", dark = true)
        // The dark variant must be detected as dark before it is read.
        assertTrue(OcrEngine.isDark(screen))
        val result = OcrEngine.recognizeOrder(app, screen)!!
        assertEquals("Достык 25" to "Жандосова 58", result.pickup to result.destination)
    }

    @Test
    fun screenWithoutAnchorIsNoCard() {
        val result = OcrEngine.recognizeOrder(app, orderScreen("ул. Абая 10", "Сатпаева 3", anchor = "Заказы рядом"))!!
        // A result still comes back; the layout marks it as no order card.
        assertEquals("no_card", result.layout)
        assertNull(result.pickup)
    }

    @Test
    fun actionLineEndsTheAddressBlock() {
        val result = OcrEngine.recognizeOrder(app, orderScreen("ул. Абая 10", "Принять"))!!
        // "Принять" is treated as an action, so no destination is taken.
        assertEquals("ул. Абая 10" to null, result.pickup to result.destination)
    }

    @Test
    fun skipScreenWordIsFoundOnlyOnTheOfferScreen() {
        assertTrue(OcrEngine.isSkipScreen(app, orderScreen("ул. Абая 10", "Сатпаева 3")))
        // A blank, fully transparent 1080×2400 bitmap has no text to find.
        assertFalse(OcrEngine.isSkipScreen(app, android.graphics.Bitmap.createBitmap(1080, 2400, android.graphics.Bitmap.Config.ARGB_8888)))
    }
}
