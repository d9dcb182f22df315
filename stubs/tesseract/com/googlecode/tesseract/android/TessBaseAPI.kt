/*
 * Stand-in for the Tesseract Android binding (Tesseract4Android's API), which no reachable registry
 * serves and whose native libraries are Android-only. It has only the members OcrEngine calls and
 * hands the work to Debian's `tesseract` command, reading its TSV output (one row per word with its
 * box), so results are real recognitions of the given image.
 */
package com.googlecode.tesseract.android

import android.graphics.Bitmap
import android.graphics.Rect
import java.io.File

class TessBaseAPI {

    companion object {
        const val OEM_LSTM_ONLY = 1
    }

    object PageSegMode {
        const val PSM_AUTO = 3
        const val PSM_SINGLE_BLOCK = 6
    }

    object PageIteratorLevel {
        const val RIL_TEXTLINE = 2
        const val RIL_WORD = 3
    }

    /** One recognized word; line is the (block, paragraph, line) it belongs to. */
    internal class Word(val line: String, val text: String, val box: Rect)

    private var tessdata: File? = null
    private var language = ""
    private var oem = OEM_LSTM_ONLY
    private var psm = PageSegMode.PSM_AUTO
    private var image: ByteArray? = null
    private var words = emptyList<Word>()
    @Volatile private var process: Process? = null

    /** dataPath is the folder holding tessdata/; false when a model for [language] is missing. */
    fun init(dataPath: String, language: String, ocrEngineMode: Int): Boolean {
        val dir = File(dataPath, "tessdata")
        if (language.split('+').any { !File(dir, "$it.traineddata").isFile }) return false
        tessdata = dir
        this.language = language
        oem = ocrEngineMode
        return true
    }

    fun setPageSegMode(mode: Int) {
        psm = mode
    }

    fun setImage(bitmap: Bitmap) {
        val out = java.io.ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        image = out.toByteArray()
        words = emptyList()
    }

    /** Recognizes the image set last; lines are joined with newlines, words with spaces. */
    fun getUTF8Text(): String? {
        val png = image ?: return null
        val dir = tessdata ?: return null
        val builder = ProcessBuilder(
            "tesseract", "stdin", "stdout", "--tessdata-dir", dir.absolutePath, "-l", language,
            "--oem", oem.toString(), "--psm", psm.toString(), "-c", "tessedit_create_tsv=1",
        ).redirectError(ProcessBuilder.Redirect.DISCARD)
        builder.environment()["OMP_THREAD_LIMIT"] = "1"
        val proc = builder.start()
        process = proc
        try {
            val writer = Thread { proc.outputStream.use { it.write(png) } }.apply { start() }
            val tsv = proc.inputStream.bufferedReader(Charsets.UTF_8).readText()
            writer.join()
            if (proc.waitFor() != 0) return null
            words = parseTsv(tsv)
        } finally {
            process = null
        }
        return words.groupBy { it.line }.values.joinToString("\n") { line -> line.joinToString(" ") { it.text } }
    }

    private fun parseTsv(tsv: String): List<Word> =
        tsv.lineSequence().drop(1).mapNotNull { row ->
            val cols = row.split('\t')
            if (cols.size < 12 || cols[0] != "5" || cols[11].isBlank()) return@mapNotNull null
            val (left, top, width, height) = cols.subList(6, 10).map { it.toInt() }
            Word("${cols[2]}.${cols[3]}.${cols[4]}", cols[11].trim(), Rect(left, top, left + width, top + height))
        }.toList()

    /** Words of the last recognition, or null when there are none. */
    val resultIterator: ResultIterator?
        get() = if (words.isEmpty()) null else ResultIterator(words)

    fun clear() {
        image = null
        words = emptyList()
    }

    /** Ends a recognition that is running on another thread. */
    fun stop() {
        process?.destroy()
    }

    fun recycle() {
        clear()
        tessdata = null
    }
}

open class PageIterator internal constructor(internal val words: List<TessBaseAPI.Word>) {
    protected var index = 0

    fun begin() {
        index = 0
    }

    /** Steps to the next word (OcrEngine walks words only). */
    fun next(@Suppress("UNUSED_PARAMETER") level: Int): Boolean = ++index < words.size

    fun isAtBeginningOf(level: Int): Boolean =
        level != TessBaseAPI.PageIteratorLevel.RIL_TEXTLINE || index == 0 || words[index - 1].line != words[index].line

    /** left, top, right, bottom of the current word. */
    fun getBoundingRect(@Suppress("UNUSED_PARAMETER") level: Int): Rect? = words.getOrNull(index)?.box?.let { Rect(it) }

    fun delete() {}
}

class ResultIterator internal constructor(words: List<TessBaseAPI.Word>) : PageIterator(words) {
    fun getUTF8Text(@Suppress("UNUSED_PARAMETER") level: Int): String? = words.getOrNull(index)?.text
}
