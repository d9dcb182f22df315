/*
 * Turns a screenshot of an order screen into pickup and destination text using Tesseract.
 * recognizeOrder gets both engines from initTesseract and runs a half-scale pass over the left
 * half of the screen to find an anchor line and the address lines below it. It then measures text
 * height, finds the block's right edge with findRightEdge, and crops and rescales the address
 * block for a second pass with the bilingual engine. OrderTextParser groups the second-pass lines
 * and splits them into addresses. All engine access goes through ocrLock with a 1.5 s tryLock, so
 * a busy engine yields null, false or an empty list rather than blocking.
 */
package com.torranix.KazKef

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.Rect
import android.os.SystemClock
import android.util.Log
import com.googlecode.tesseract.android.TessBaseAPI
import java.io.File
import java.util.ArrayList
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

/**
 * Распознавание экрана заказа через Tesseract в два прохода:
 * Pass 1 находит карточку заказа и строки адреса, Pass 2 читает вырезанный адресный блок.
 * Все вызовы Tesseract выполняются под ocrLock.
 */
object OcrEngine {
  /**
   * Russian-only engine used by isSkipScreen and Pass 1. It is assigned only after createApi
   * succeeds, so a non-null value is ready to use.
   */
  @Volatile private var tessMain: TessBaseAPI? = null
  /**
   * Engine loaded with "rus+eng", used only for Pass 2.
   */
  @Volatile private var tessBilingual: TessBaseAPI? = null
  /**
   * True only while initTesseract runs. Other threads read it through isInitializing.
   */
  @Volatile private var initializing = false
  /**
   * elapsedRealtime of the last failed init, where 0 means none, so the first attempt always
   * proceeds. A failure at 100000 ms makes every init before 400000 ms return null.
   */
  private var lastInitFailureMs = 0L
  /**
   * Guards init and every call into either engine. recognizeOrder releases it after init and
   * runOcr takes it again, so another caller can run between the steps.
   */
  private val ocrLock = ReentrantLock()
  /**
   * Tag written to a .version file next to each copied model. When the stored text differs from
   * the tag, the model is copied again from assets.
   */
  private val modelVersions = mapOf(
    "rus" to "tessdata_fast-rus-e16e5e03",
    "eng" to "tessdata_fast-eng-4113088"
  )

  /**
   * Text and box of one word, in the coordinates of the bitmap that was recognized, so Pass 1
   * boxes are at half scale.
   */
  private class OcrWord(val text: String, val box: Rect) {
    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (other !is OcrWord) return false
      if (text != other.text) return false
      if (box != other.box) return false
      return true
    }

    override fun hashCode(): Int = 31 * text.hashCode() + box.hashCode()

    override fun toString(): String = "OcrWord(text=$text, box=$box)"
  }

  // Строка: слова отсортированы по x, пробелы схлопнуты.
  private class OcrLine(val words: List<OcrWord>) {
    /**
     * Union of all word boxes. words is never empty when read, because readLines drops wordless
     * lines before any caller touches box.
     */
    val box: Rect by lazy {
      val rect = Rect(words[0].box)
      for (word in words) {
        rect.union(word.box)
      }
      rect
    }
    val text: String by lazy {
      // Words are joined left to right whatever order Tesseract returned them in, and any
      // whitespace run, including one inside a word, collapses to one space.
      words.sortedWith(WordsByLeftComparator())
        .joinToString(" ") { it.text }
        .replace(Regex("\\s+"), " ")
        .trim()
    }
  }

  // Результат распознавания карточки заказа.
  class OcrResult(
    val pickup: String?,
    val destination: String?,
    val lines: List<String>,
    val elapsedMs: Long,
    val pass1Ms: Long = 0L,
    val pass2Ms: Long = 0L,
    val layout: String = "unknown",
    val linePx: Int = 0
  ) {
    /**
     * Every field is compared, timings included, so two results with the same text but different
     * elapsed times are unequal.
     */
    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (other !is OcrResult) return false
      if (pickup != other.pickup) return false
      if (destination != other.destination) return false
      if (lines != other.lines) return false
      if (elapsedMs != other.elapsedMs) return false
      if (pass1Ms != other.pass1Ms) return false
      if (pass2Ms != other.pass2Ms) return false
      if (layout != other.layout) return false
      if (linePx != other.linePx) return false
      return true
    }

    override fun hashCode(): Int {
      var result = pickup?.hashCode() ?: 0
      result = 31 * result + (destination?.hashCode() ?: 0)
      result = 31 * result + lines.hashCode()
      result = 31 * result + elapsedMs.hashCode()
      result = 31 * result + pass1Ms.hashCode()
      result = 31 * result + pass2Ms.hashCode()
      result = 31 * result + layout.hashCode()
      result = 31 * result + linePx.hashCode()
      return result
    }

    override fun toString(): String {
      return "Result(pickup=$pickup, destination=$destination, lines=$lines, elapsedMs=$elapsedMs, pass1Ms=$pass1Ms, pass2Ms=$pass2Ms, layout=$layout, linePx=$linePx)"
    }
  }

  // Копирует модели из assets при смене версии и создаёт оба экземпляра TessBaseAPI.
  // После неудачи повторная попытка не раньше чем через 5 минут.
  private fun initTesseract(context: Context): Pair<TessBaseAPI, TessBaseAPI>? {
    // The volatile fields are read once, so the check and the returned pair use the same
    // instances.
    val mainApi = tessMain
    val biApi = tessBilingual
    if (mainApi != null && biApi != null) return mainApi to biApi
    if (lastInitFailureMs != 0L && SystemClock.elapsedRealtime() - lastInitFailureMs < 5 * 60 * 1000L) {
      return null
    }
    val dataPath = File(context.filesDir, "tesseract")
    val tessData = File(dataPath, "tessdata")
    tessData.mkdirs()
    initializing = true
    return try {
      for ((model, version) in modelVersions) {
        val target = File(tessData, "$model.traineddata")
        val versionFile = File(tessData, "$model.version")
        // A model is copied again when either file is missing or the stored tag differs, so
        // changing a tag in modelVersions forces a fresh copy on the next init.
        if (!target.exists() || !versionFile.exists() || versionFile.readText() != version) {
          // Copying to a temp file and then renaming means an interrupted copy never sits under
          // the real name. The version file is written only after the rename succeeds.
          val tmp = File(tessData, "$model.traineddata.tmp")
          context.assets.open("tessdata/$model.traineddata").use { input ->
            tmp.outputStream().use { out -> input.copyTo(out) }
          }
          if (target.exists()) target.delete()
          if (!tmp.renameTo(target)) error("model rename failed")
          versionFile.writeText(version)
        }
      }
      // If either engine fails to load, the models and tags are deleted so the next attempt after
      // the cooldown copies them again. A main engine that loaded on an earlier call is reused,
      // not created again.
      val apiMain = mainApi ?: createApi(dataPath, "rus") ?: return clearModelsAndFail(tessData)
      tessMain = apiMain
      val apiBi = biApi ?: createApi(dataPath, "rus+eng") ?: return clearModelsAndFail(tessData)
      tessBilingual = apiBi
      apiMain to apiBi
    } catch (t: Throwable) {
      lastInitFailureMs = SystemClock.elapsedRealtime()
      Log.e("OrderScreenOcr", "Tesseract init error: ${t.javaClass.simpleName}: ${t.message}")
      null
    } finally {
      initializing = false
    }
  }

  /**
   * Returns an LSTM-only engine, or frees it and returns null when init returns false.
   */
  private fun createApi(dataPath: File, languages: String): TessBaseAPI? {
    val api = TessBaseAPI()
    if (!api.init(dataPath.absolutePath, languages, TessBaseAPI.OEM_LSTM_ONLY)) {
      api.recycle()
      return null
    }
    return api
  }

  private fun clearModelsAndFail(tessData: File): Pair<TessBaseAPI, TessBaseAPI>? {
    for (model in modelVersions.keys) {
      File(tessData, "$model.traineddata").delete()
      File(tessData, "$model.version").delete()
    }
    lastInitFailureMs = SystemClock.elapsedRealtime()
    Log.e("OrderScreenOcr", "Tesseract init failed")
    return null
  }

  /**
   * Matches a number, optionally continued with digits, dots or commas, then "м" or "км", with
   * "мин" later in the text. For example "1,2 км · 5 мин" matches. It marks distance and time
   * lines.
   */
  private val minutesRegex = Regex("(^|\\s)\\d+[\\d.,]*\\s*(м|км)\\b.*мин", RegexOption.IGNORE_CASE)

  /**
   * Single-thread executor for callers. resetExecutor swaps in a new one, and the volatile field
   * makes the swap visible to other threads.
   */
  @Volatile var executor: ExecutorService = createExecutor()
    private set

  fun isInitializing() = initializing

  /**
   * Duration of the last isSkipScreen call that got the lock and an engine. recognizeOrder never
   * updates it.
   */
  @Volatile private var lastOcrMs = 0L

  fun lastOcrMsValue() = lastOcrMs

  // Ищет слово «пропуст» в верхней центральной полосе экрана.
  fun isSkipScreen(context: Context, bmp: Bitmap): Boolean {
    // The crop spans 3% to 14% of the height and 20% to 80% of the width. On a 1080×2400 screen
    // that is x 216..864 and y 72..336.
    val w = bmp.width
    val h = bmp.height
    val top = (h * 0.03).toInt()
    val left = (w * 0.20).toInt()
    val right = (w * 0.80).toInt()
    val bot = (h * 0.14).toInt()
    val crop = Bitmap.createBitmap(bmp, left, top, right - left, bot - top)
    val startMs = SystemClock.elapsedRealtime()
    // Waits up to 1.5 s for the lock. On timeout text stays null and the method returns false.
    val lock = ocrLock.tryLock(1500L, TimeUnit.MILLISECONDS)
    val text: String?
    if (lock) {
      try {
        val inits = initTesseract(context)
        if (inits == null) {
          crop.recycle()
          return false
        }
        val (main, _) = inits
        // If preprocess throws, the crop is freed before the exception propagates, and the outer
        // finally still releases the lock.
        val processed = try {
          preprocess(crop)
        } catch (t: Throwable) {
          crop.recycle()
          throw t
        }
        text = try {
          main.setPageSegMode(TessBaseAPI.PageSegMode.PSM_AUTO)
          main.setImage(processed)
          // A null result counts as empty text, which gives false.
          main.getUTF8Text() ?: ""
        } finally {
          // clear drops the engine's image before the bitmaps are recycled. processed is recycled
          // separately only when preprocess made an inverted copy.
          main.clear()
          if (processed !== crop) processed.recycle()
          crop.recycle()
        }
      } finally {
        ocrLock.unlock()
      }
    } else {
      Log.w("OrderScreenOcr", "tesseract busy")
      text = null
    }
    if (text == null) { crop.recycle(); return false }
    lastOcrMs = SystemClock.elapsedRealtime() - startMs
    // Lowercasing uses the default locale, and a match anywhere in the recognized text counts.
    return text.lowercase().contains("пропуст")
  }

  fun recognizeOrder(context: Context, bmp: Bitmap): OcrResult? {
    val pass1Start = SystemClock.elapsedRealtime()
    // The lock is held only for init. runOcr takes it again for the pass itself.
    val lock = ocrLock.tryLock(1500L, TimeUnit.MILLISECONDS)
    var inits: Pair<TessBaseAPI, TessBaseAPI>? = null
    if (lock) {
      try {
        inits = initTesseract(context)
      } finally {
        ocrLock.unlock()
      }
    } else {
      Log.w("OrderScreenOcr", "tesseract busy")
    }
    if (inits == null) return null
    val (tess, bilingual) = inits

    // Pass 1: левая половина экрана ниже верхних 12%, уменьшенная вдвое.
    val W = bmp.width
    val H = bmp.height
    // Example: a 1080×2400 screen gives topPx 288 and a 540×2112 crop, scaled to 270×1056. Pass 1
    // boxes must be multiplied by DW and shifted by topPx to map back.
    val topPx = (H * 0.12).toInt()
    val cropW = W / 2
    val cropH = H - topPx
    val cropped = Bitmap.createBitmap(bmp, 0, topPx, cropW, cropH)
    val scaled = Bitmap.createScaledBitmap(cropped, Math.max(1, cropped.width / 2),
      Math.max(1, cropped.height / 2), true)
    // createScaledBitmap can return its input, so the source is recycled only when a new bitmap
    // was made. runOcr then recycles scaled.
    if (scaled !== cropped) cropped.recycle()

    val lines = runOcr(tess, scaled, TessBaseAPI.PageSegMode.PSM_AUTO)
      .sortedWith(LinesByTopComparator())

    val pass1Ms = SystemClock.elapsedRealtime() - pass1Start

    // Pass 1 texts go into every early result, so callers can see what was read when no address
    // was found.
    val pass1Texts = lines.map { it.text }

    // Якорь карточки: строка с «подача», иначе строка расстояния/времени.
    val anchor = lines.find { it.text.lowercase().contains("подача") }
      ?: lines.find { minutesRegex.containsMatchIn(it.text) }

    // Only this return sets layout to "no_card". The other early returns keep the default
    // "unknown" with zero Pass 2 time and linePx.
    if (anchor == null) {
      return OcrResult(null, null, pass1Texts, SystemClock.elapsedRealtime() - pass1Start, pass1Ms, 0L, "no_card", 0)
    }

    // Строки адреса — ниже якоря и выше строки с ключевым словом, не более 8.
    val kwLine = lines.find { it.box.top > anchor.box.bottom && containsKeyword(it.text) }
    // Keeps lines strictly below the anchor, and strictly above the first keyword line below it
    // when there is one. The list is sorted by top, so take(8) keeps the nearest eight.
    val addrLines = lines.filter {
      it.box.top > anchor.box.bottom && (kwLine == null || it.box.bottom < kwLine.box.top)
    }.take(8)

    // Короткие строки расстояния/времени в адрес не входят.
    val cleanAddrLines = addrLines.filter {
      // Only lines shorter than 25 characters are dropped for matching minutesRegex. Longer
      // matching lines stay.
      it.text.length >= 25 || !minutesRegex.containsMatchIn(it.text)
    }

    if (cleanAddrLines.isEmpty()) {
      return OcrResult(null, null, pass1Texts, SystemClock.elapsedRealtime() - pass1Start)
    }

    // Шум OCR: короткие токены почти без букв и токены со скобками, чертой или значками.
    fun isNoiseWord(w: OcrWord): Boolean {
      // For example "ул" has two letters and is kept, while "1." or "д" count as noise. Any of the
      // listed symbols marks a word as noise at any length.
      if (w.text.length <= 3 && w.text.count { it.isLetter() } <= 1) return true
      return w.text.any { it in "()[]|©®@" }
    }
    val DW = 2  // обратный масштаб Pass 1 к исходному изображению
    // Начало текста строки: первое по x слово, не являющееся шумом.
    val textStarts = cleanAddrLines.mapNotNull { line ->
      line.words.sortedWith(WordsByLeftComparator())
        .firstOrNull { !isNoiseWord(it) && it.text.count { c -> c.isLetterOrDigit() } >= 2 }?.box?.left
    }
    // Медианная высота слов с ≥2 буквами, иначе медианная высота строк.
    val wordHeights = cleanAddrLines.flatMap { line ->
      line.words.filter { !isNoiseWord(it) && it.text.count { c -> c.isLetter() } >= 2 }.map { it.box.height() }
    }.sorted()

    // Upper median: for heights [10,11,12,13,14,15] index 3 gives 13. The fallback indexes line
    // heights, which is safe because cleanAddrLines was checked non-empty.
    val medianWordHeightPx = if (wordHeights.isNotEmpty())
      wordHeights[wordHeights.size / 2]
    else
      cleanAddrLines.map { it.box.height() }.sorted()[cleanAddrLines.size / 2]
    val medianHeightOrig = medianWordHeightPx * DW
    // Left edge in full-size pixels is the leftmost real text start times DW, minus one half-scale
    // word height, clamped at 0. With starts 40 and 52 and a median of 14, it is 80 − 14 = 66.
    val cropLeft = ((textStarts.minOrNull() ?: anchor.box.left) * DW - medianWordHeightPx).coerceAtLeast(0)
    // Top sits just under the anchor: its half-scale bottom times DW, plus topPx, plus 4 px.
    val cropTop = anchor.box.bottom * DW + topPx + 4
    val lowestLineBottom = cleanAddrLines.take(6).maxOf { it.box.bottom }
    // Bottom uses at most the first six address lines and adds one full-size word height, capped
    // at the screen height.
    val lineBottom = minOf(H, lowestLineBottom * DW + topPx + medianHeightOrig)

    // Reference column for findRightEdge: the anchor's left edge less 4% of the width, clamped at
    // 0.
    val startX = (anchor.box.left * DW - (W * 0.04).toInt()).coerceAtLeast(0)
    val column = ArrayList<Int>()
    for (line in cleanAddrLines.take(6)) {
      var y = line.box.top
      // Takes every third half-scale row of the first six lines and maps it to full-size y. Rows
      // outside the screen are filtered out before use.
      while (y < line.box.bottom) { column.add(y * DW + topPx); y += 3 }
    }
    val rightEdge = findRightEdge(bmp, startX, column.filter { it >= 0 && it < H })
    // A block under 8 px tall or under 16 px wide ends here with an empty result and no Pass 2.
    if (
      lineBottom - cropTop < 8 ||
      rightEdge - cropLeft < 16
    ) return OcrResult(null, null, pass1Texts, SystemClock.elapsedRealtime() - pass1Start)

    // Pass 2: адресный блок в исходном масштабе, приведённый к высоте строки около 32px.
    var cropped2 = Bitmap.createBitmap(
      bmp,
      cropLeft,
      cropTop,
      rightEdge - cropLeft,
      lineBottom - cropTop
    )
    run {
      // Brings the median word height toward 32 px, limited to a factor of 0.5..2. A 14 px
      // half-scale median is 28 px at full size, giving a factor of about 1.14. Factors within 5%
      // of 1 skip scaling.
      val stretch = (32.0f / Math.max(medianHeightOrig.toFloat(), 1.0f)).coerceIn(0.5f, 2.0f)
      if (Math.abs(stretch - 1.0f) > 0.05f) {
        val tw = Math.max(1, (cropped2.width * stretch).toInt())
        val th = Math.max(1, (cropped2.height * stretch).toInt())
        val u = Bitmap.createScaledBitmap(cropped2, tw, th, true)
        if (u !== cropped2) cropped2.recycle()
        cropped2 = u
      }
    }

    val p2Start = SystemClock.elapsedRealtime()
    // PSM_SINGLE_BLOCK reads the crop as one block, and runOcr recycles cropped2.
    val p2Lines = runOcr(bilingual, cropped2, TessBaseAPI.PageSegMode.PSM_SINGLE_BLOCK)
      .sortedWith(LinesByTopComparator())
    val pass2Ms = SystemClock.elapsedRealtime() - p2Start

    val p2WordHeights = p2Lines.flatMap { line ->
      line.words.filter { w -> w.text.count { c -> c.isLetter() } >= 2 }.map { it.box.height() }
    }.sorted()
    // Passes parallel lists of text and top, plus the upper-median height of words with two or
    // more letters, or 0 when there are none.
    val mergedLines = OrderTextParser.mergeLines(
      p2Lines.map { it.text },
      p2Lines.map { it.box.top },
      if (p2WordHeights.isNotEmpty()) p2WordHeights[p2WordHeights.size / 2] else 0,
    )
    // The first element of the pair becomes pickup and the second becomes destination.
    val addresses = OrderTextParser.pickAddresses(mergedLines)
    // Layout is "tablet" when findRightEdge found an edge inside the width and "phone" when it
    // returned the full width. linePx is the median word height at full scale.
    return OcrResult(
      addresses.first, addresses.second, mergedLines,
      SystemClock.elapsedRealtime() - pass1Start, pass1Ms, pass2Ms,
      if (rightEdge < W) "tablet" else "phone", medianHeightOrig
    )
  }

  // Правая граница адресного блока: первая колонка (от 35% ширины, шаг 4px), начиная с которой
  // не менее 85% оставшихся колонок заметно отличаются по яркости от фона у начала строк.
  private fun findRightEdge(bmp: Bitmap, startX: Int, columnY: List<Int>): Int {
    val W = bmp.width
    // With no sample rows there is nothing to compare, so the whole width is returned.
    if (columnY.isEmpty()) return W
    val px = Math.min(W - 1, startX + 4)
    // Reference brightness is the upper median of the sample rows taken 4 px right of startX, near
    // the line starts.
    val sortedLum = columnY.map { luminance(bmp.getPixel(px, it)) }.sorted()
    val median = sortedLum[sortedLum.size / 2]
    // Candidate columns start at 35% of the width, every 4 px. On a 1080 px screen they run x =
    // 378, 382, … 1078.
    val firstX = (W * 0.35).toInt()
    val step = 4
    val xs = (firstX until W step step).toList()
    val isBg = BooleanArray(xs.size)
    for ((i, x) in xs.withIndex()) {
      var nearMedian = 0
      for (y in columnY) {
        if (Math.abs(luminance(bmp.getPixel(x, y)) - median) <= 25) nearMedian++
      }
      // isBg is true when fewer than 60% of the column's samples lie within 25 levels of the
      // reference median.
      isBg[i] = nearMedian.toFloat() / columnY.size < 0.6f
    }
    // bgCount holds how many flagged columns remain from index i onward, so each ratio covers the
    // rest of the row in one pass.
    var bgCount = isBg.count { it }
    for (i in xs.indices) {
      val rem = xs.size - i
      if (isBg[i] && bgCount.toFloat() / rem >= 0.85f) {
        // The edge is 8 px left of the first qualifying column plus 1% of the width. Column 700 on
        // a 1080 px screen gives 700 − 8 + 10 = 702.
        return Math.min(W, xs[i] - step * 2 + (W * 0.01).toInt())
      }
      if (isBg[i]) bgCount--
    }
    return W
  }

  /**
   * Weighted RGB brightness in 0..255. Alpha is ignored.
   */
  private fun luminance(p: Int): Int =
    (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000

  // Однопоточный пул для OCR; поток-демон завершается после 30 с простоя.
  private fun createExecutor(): ExecutorService {
    // One thread with an unbounded queue, so submitted tasks run one at a time in order.
    val ex = ThreadPoolExecutor(
      1, 1, 30L, TimeUnit.SECONDS,
      LinkedBlockingQueue<Runnable>(),
      java.util.concurrent.ThreadFactory { runnable ->
        Thread(runnable, "kazkef-ocr").apply { isDaemon = true }
      }
    )
    // Lets the single core thread exit after 30 s idle. The daemon flag keeps it from holding the
    // process open.
    ex.allowCoreThreadTimeOut(true)
    return ex
  }

  // Тёмные изображения инвертируются перед распознаванием.
  private fun preprocess(bitmap: Bitmap): Bitmap {
    // Returns the input itself when it is not dark, which is why callers compare with !== before
    // recycling.
    return if (isDark(bitmap)) invertToGray(bitmap) else bitmap
  }

  // Средняя яркость по сетке примерно 40×40 точек ниже 110.
  fun isDark(bmp: Bitmap): Boolean {
    // Strides are a fortieth of each dimension with a minimum of 1, so a tiny bitmap is read pixel
    // by pixel.
    val step = Math.max(1, bmp.width / 40)
    val rowStep = Math.max(1, bmp.height / 40)
    var gray = 0L; var samples = 0
    var y = 0
    while (y < bmp.height) {
      var x = 0
      while (x < bmp.width) { gray += luminance(bmp.getPixel(x, y)); samples++; x += step }
      y += rowStep
    }
    // A bitmap with no samples is never dark.
    return samples > 0 && (gray / samples) < 110
  }

  // Обесцвечивание и инверсия через ColorMatrix.
  private fun invertToGray(bitmap: Bitmap): Bitmap {
    // Saturation 0 first turns the image gray. The second matrix maps each channel c to 255 − c
    // and keeps alpha, so light text on a dark ground becomes dark on light.
    val out = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
    val matrix = ColorMatrix()
    matrix.setSaturation(0f)
    matrix.postConcat(ColorMatrix(floatArrayOf(
      -1f, 0f, 0f, 0f, 255f,
      0f, -1f, 0f, 0f, 255f,
      0f, 0f, -1f, 0f, 255f,
      0f, 0f, 0f, 1f, 0f
    )))
    val paint = Paint()
    paint.colorFilter = ColorMatrixColorFilter(matrix)
    Canvas(out).drawBitmap(bitmap, 0f, 0f, paint)
    return out
  }

  // Распознаёт под ocrLock; bmp всегда освобождается.
  private fun runOcr(tess: TessBaseAPI, bmp: Bitmap, psm: Int): List<OcrLine> {
    // On lock timeout bmp is still recycled, so runOcr always takes ownership of it.
    val lock = ocrLock.tryLock(1500L, TimeUnit.MILLISECONDS)
    if (!lock) {
      Log.w("OrderScreenOcr", "tesseract busy")
      bmp.recycle()
      return emptyList()
    }
    return try {
      readLines(tess, bmp, psm)
    } finally {
      ocrLock.unlock()
    }
  }

  private fun readLines(tess: TessBaseAPI, bmp: Bitmap, psm: Int): List<OcrLine> {
    val processed = preprocess(bmp)
    val result = ArrayList<OcrLine>()
    try {
      tess.setPageSegMode(psm)
      tess.setImage(processed)
      tess.getUTF8Text() // запускает распознавание перед обходом resultIterator
      // Without an iterator the empty list is returned, and the outer finally still clears the
      // engine and recycles.
      val iter = tess.resultIterator ?: return result
      try {
        iter.begin()
        var curWords: ArrayList<OcrWord>? = null
        do {
          // A new line starts at the first word and whenever the iterator sits at a text-line
          // start, so words follow Tesseract's line grouping.
          if (curWords == null || iter.isAtBeginningOf(TessBaseAPI.PageIteratorLevel.RIL_TEXTLINE)) {
            curWords = ArrayList()
            result.add(OcrLine(curWords))
          }
          val txt = iter.getUTF8Text(TessBaseAPI.PageIteratorLevel.RIL_WORD)?.trim()
          val box = iter.getBoundingRect(TessBaseAPI.PageIteratorLevel.RIL_WORD)
          // Words with empty text or no box are skipped, which can leave a line with no words.
          if (!txt.isNullOrEmpty() && box != null) curWords.add(OcrWord(txt, box))
        } while (iter.next(TessBaseAPI.PageIteratorLevel.RIL_WORD))
      } finally {
        iter.delete()
      }
    } catch (t: Throwable) {
      Log.w("OrderScreenOcr", "readLines: ${t.javaClass.simpleName}")
    } finally {
      tess.clear()
      if (processed !== bmp) processed.recycle()
      bmp.recycle()
    }
    // Lines left without words or text are dropped, so every returned OcrLine has a box.
    return result.filter { it.words.isNotEmpty() && it.text.isNotEmpty() }
  }

  /**
   * Lowercases with Locale.ROOT and accepts any keyword found as a substring.
   */
  private fun containsKeyword(text: String): Boolean =
    text.lowercase(Locale.ROOT).let { OrderTextParser.actionWords.any { w -> it.contains(w) } }

  /**
   * Asks both engines to stop the current recognition and ignores any exception. The fields are
   * not cleared.
   */
  fun stopTesseract() {
    try { tessMain?.stop() } catch (t: Throwable) {}
    try { tessBilingual?.stop() } catch (t: Throwable) {}
  }

  /**
   * Replaces the field without shutting down the old executor, so tasks already queued there still
   * run.
   */
  fun resetExecutor() {
    executor = createExecutor()
  }

  /**
   * Orders words by left edge only. Ties keep input order because sortedWith is stable.
   */
  private class WordsByLeftComparator : Comparator<OcrWord> {
    override fun compare(a: OcrWord, b: OcrWord): Int = a.box.left.compareTo(b.box.left)
  }

  /**
   * Orders lines by the top of their union box. Ties keep input order.
   */
  private class LinesByTopComparator : Comparator<OcrLine> {
    override fun compare(a: OcrLine, b: OcrLine): Int = a.box.top.compareTo(b.box.top)
  }
}
