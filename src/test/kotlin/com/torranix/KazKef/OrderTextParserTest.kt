/*
 * Plain JVM tests with no Robolectric runner. They cover OrderTextParser's cleanup of OCR lines,
 * joining of wrapped lines and picking of the pickup and destination, plus the street-marker check
 * in AddressCaptureAccessibilityService.matchesAddress.
 */
package com.torranix.KazKef

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class OrderTextParserTest {

    @Test
    fun normalizeCleansEdgesAndRepairsHouseNumbers() {
        // The leading bullet and trailing stray letter are dropped, and the letter read inside the
        // house number becomes a digit: "1З" becomes "13".
        assertEquals("Ленина 13", OrderTextParser.normalize("• Ленина 1З ь"))
        assertEquals("Абая 12а", OrderTextParser.normalize("» Абая 12a"))
        // Surrounding spaces and the trailing arrow are removed.
        assertEquals("Оренбургская", OrderTextParser.normalize("  Оренбургская  ->"))
    }

    @Test
    fun mergeLinesByPunctuationWithoutCoordinates() {
        // With null positions, a line ending in a comma joins the next with a space, and a hyphen
        // joins it with no space.
        val merged = OrderTextParser.mergeLines(listOf("Абая,", "12", "Ново-", "сибирская 5", "Принять"), null, 0)
        assertEquals(listOf("Абая, 12", "Ново-сибирская 5", "Принять"), merged)
    }

    @Test
    fun mergeLinesByDistanceWithCoordinates() {
        // With tops 100, 130 and 200 and 20 passed, the first two lines join and the third stays
        // separate.
        val merged = OrderTextParser.mergeLines(listOf("ул. Абая 10,", "кв 5", "Сатпаева 3"), listOf(100, 130, 200), 20)
        assertEquals(listOf("ул. Абая 10, кв 5", "Сатпаева 3"), merged)
    }

    @Test
    fun pickAddressesSkipsNoiseAndStopsAtActions() {
        val lines = listOf("Подача 5 мин", "Эконом", "5 к", "ул. Абая 10", "Сатпаева 3", "Желтоксан 7")
        // The pickup time, class and "5 к" lines are skipped, the first two address lines are
        // taken, and the third is ignored.
        assertEquals("ул. Абая 10" to "Сатпаева 3", OrderTextParser.pickAddresses(lines))
        // The action word ends the block, so the address after it is not used as the destination.
        assertEquals("Абая көшесі" to null, OrderTextParser.pickAddresses(listOf("Абая көшесі", "Принять", "Сатпаева 3")))
    }

    @Test
    fun streetMarkerNeedsANameBesideIt() {
        assertTrue(AddressCaptureAccessibilityService.matchesAddress("мкр Самал 2"))
        assertTrue(AddressCaptureAccessibilityService.matchesAddress("Абая даңғылы"))
        // A marker with only a number beside it does not match.
        assertFalse(AddressCaptureAccessibilityService.matchesAddress("ул 5"))
    }
}
