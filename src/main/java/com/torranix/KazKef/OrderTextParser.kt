/*
 * Turns raw text lines read from an order card into at most two cleaned address strings. Each line
 * passes through normalize, which collapses spacing, strips decorative prefixes and trailing
 * symbols, and repairs look-alike letters in house numbers. mergeLines then joins lines that were
 * wrapped on screen, using on-screen coordinates when every line has one and trailing commas or
 * dashes otherwise. pickAddresses drops action, distance, tariff and too-short lines and keeps the
 * first two that look like addresses. The object holds only constant patterns and word lists, so
 * calls share no mutable state.
 */
package com.torranix.KazKef

/**
 * Разбор текста с карточки заказа: нормализация строк, склейка
 * адресных переносов и выбор адресов.
 */
object OrderTextParser {

    /**
     * Matched as lowercase substrings, so a short stem such as "прин" also matches any longer word
     * that contains it; pickAddresses stops at the first line with one, and mergeLines never joins
     * such a line.
     */
    val actionWords = listOf(
        "пассажир", "принять", "инять", "прин", "комментар", "не звонить",
        "пропустить", "оплата",
    )
    // Слова тарифов — для отсечения строки с "Бизнес"/"Подача" и т.п.
    private val tariffWords = listOf(
        "подача", "эконом", "комфорт", "business", "бизнес", "premier",
        "премьер", "курьер", "доставка", "экспресс", "детский", "минивэн",
        "приоритет", "comfort", "econom",
    )
    // Расстояние/время/остановка ("900 м", "2.7 км", "20 мин", "Остановка") — это
    // строки подачи, а не адрес.
    private val distanceOrStopPattern =
        Regex("""(^|\s)\d+[\d.,]*\s*(м|км)\b|мин\b|остановк""", RegexOption.IGNORE_CASE)
    private val whitespacePattern = Regex("""\s+""")

    /**
     * Убирает в конце строки пробел и следующие за ним символы, не являющиеся
     * буквами или цифрами.
     */
    private val trailingSymbolsPattern = Regex("""\s+[^\p{L}\p{N}\s]+$""")

    /**
     * Отбрасывает одиночную «ь»/«ъ», отделённую пробелом от номера в конце строки.
     */
    private val numberSuffixPattern = Regex("""(\d[\p{L}]?)\s+[ьЬъЪ]$""")

    /** Номер дома с необязательной буквой и дробью (12, 12а, 12/3б), в том числе с З/О/Э вместо цифр. */
    private val houseNumberPattern =
        Regex("""(?<![\p{L}])[0-9ЗзОоЭэ]*\d[0-9ЗзОоЭэ]*[\p{L}]?(/[0-9ЗзОоЭэ]+[\p{L}]?)?(?![\p{L}])""")
    // Слово из четырёх и более букв.
    private val wordPattern = Regex("""[\p{L}]{4,}""")
    private val settlementWords = listOf("село", "посёлок", "поселок")

    /**
     * The steps run in a fixed order so the house-number repair sees the string only after the
     * edge noise is gone; e.g. "• Ленина 1З ь" loses the bullet, then the suffix step turns "1З ь"
     * into "1З", and the house-number step turns that into "Ленина 13".
     */
    fun normalize(raw: String): String {
        // Длинное тире приводится к дефису.
        val dashMarked = raw.replace('—', '-')
        // Схлопываем пробелы и срезаем по краям декоративные разделители.
        val spaced = dashMarked.replace(whitespacePattern, " ").trim()
        // Runs after whitespace is collapsed, so a separator behind leading spaces is at the edge;
        // the second trim drops spaces the removed separators uncover.
        val cleaned = spaced.trim('|', '_', '.', '•', '·', '\\', '/')
            .trim()
        val withoutPrefix = stripLeadingPrefix(cleaned)
        val withoutTrailingSymbols = trailingSymbolsPattern.replace(withoutPrefix, "")
        val withoutNumberSuffix = numberSuffixPattern.replace(withoutTrailingSymbols, "$1")
        val withHouseNumber = normalizeHouseNumbers(withoutNumberSuffix)
        // Removes spaces or commas left at either end by the earlier steps.
        return withHouseNumber.trim(' ', ',')
    }

    /**
     * Only tokens holding at least one real digit and not touching a letter on either side are
     * rewritten, so ordinary words with З, О or Э stay unchanged.
     */
    fun normalizeHouseNumbers(value: String): String {
        return houseNumberPattern.replace(value, ::normalizeHouseNumber)
    }

    // Омоглифы внутри номера дома: З → 3, О → 0, Э → 9; латинская буква после цифры
    // заменяется похожей кириллической.
    private fun normalizeHouseNumber(match: MatchResult): CharSequence {
        // First pass: every З, О or Э in the matched token, in either case, becomes 3, 0 or 9.
        val normalized = match.value
            .map { char ->
                when (char) {
                    'З', 'з' -> '3'
                    'О', 'о' -> '0'
                    'Э', 'э' -> '9'
                    else -> char
                }
            }
            .joinToString("")
        var previousWasDigit = false
        // The two strings are index-aligned, so each Latin letter maps to the Cyrillic look-alike
        // at the same position; e.g. "12a" becomes "12а".
        val confused = "ABEKMHOPCTXabekmhopctx"
        val cyrillic = "АВЕКМНОРСТХавекмнорстх"
        return buildString {
            normalized.forEach { char ->
                val replaced = if (char in confused && previousWasDigit) {
                    cyrillic[confused.indexOf(char)]
                } else char
                append(replaced)
                // Tracks the replaced character, so only a letter right after a digit is swapped;
                // in "12/3b" only the "b" after "3" changes.
                previousWasDigit = replaced.isDigit()
            }
        }
    }
    private fun containsActionWord(s: String): Boolean =
        actionWords.any { s.lowercase().contains(it) }
    /**
     * Похоже ли на адрес: признак сервиса, слово населённого пункта
     * или слово из четырёх и более букв вместе с цифрой.
     */
    private fun looksLikeAddress(s: String): Boolean {
        // A match by AddressCaptureAccessibilityService.matchesAddress is accepted without the
        // checks below.
        if (AddressCaptureAccessibilityService.matchesAddress(s)) return true
        val lower = s.lowercase()
        if (settlementWords.any { lower.contains(it) }) return true
        // E.g. "Ленина 5" passes, while "Ленина" (no digit) and "ул 5" (no four-letter word) fail.
        if (!wordPattern.containsMatchIn(s)) return false
        return s.any { it.isDigit() }
    }

    /**
     * Заканчивается ли ближайшая непустая строка перед [index] дефисом.
     */
    private fun previousLineEndsWithDash(lines: List<String>, index: Int): Boolean {
        // Skips blank or pipe-only lines; returns false for index 0 or when every earlier line is
        // blank.
        for (previous in index - 1 downTo 0) {
            val normalized = lines[previous].trim().trimEnd(' ', '|')
            if (normalized.isNotEmpty()) return normalized.endsWith("-")
        }
        return false
    }

    /**
     * Отрезает первое слово, если оно не длиннее 3 символов, содержит не больше
     * одной буквы и ни одной цифры (декоративный префикс).
     */
    fun stripLeadingPrefix(s: String): String {
        // E.g. "» Ленина 5" becomes "Ленина 5", while "ул Ленина" is kept because "ул" has two
        // letters.
        val firstSpace = s.indexOf(' ')
        if (firstSpace < 0) return s
        val first = s.substring(0, firstSpace)
        if (first.length > 3) return s
        if (first.count { it.isLetter() } > 1) return s
        if (first.any { it.isDigit() }) return s
        return s.substring(firstSpace + 1).trim()
    }

    /**
     * Склеивает строки адреса. Если для каждой строки есть координата в [tops] и
     * задан шаг строки [lineHeightPx], склеиваются строки, отстоящие от предыдущей меньше
     * чем на 1.75 шага; иначе — строки после строки, оканчивающейся запятой или дефисом.
     * Строки с действиями (Принять и т.п.) не склеиваются.
     */
    fun mergeLines(raw: List<String>, tops: List<Int>?, lineHeightPx: Int): List<String> {
        val result = mutableListOf<String>()
        // Coordinates are used only when every line has one and lineHeightPx is positive;
        // otherwise merging relies on punctuation.
        val hasGeometry = tops != null && tops.size == raw.size && lineHeightPx > 0
        var joinNext = false
        var lastTop: Int? = null
        for ((index, line) in raw.withIndex()) {
            val marked = line.replace('—', '-')
            val spaced = marked.replace(whitespacePattern, " ").trim()
            // spaced is kept apart from current because normalize strips trailing commas and
            // dashes, which the tail check below still needs.
            val current = normalize(spaced)
            // A blank line leaves joinNext and lastTop unchanged, so it does not break a pending
            // merge.
            if (current.isEmpty()) continue

            val top = if (hasGeometry) tops!![index] else null
            val canJoin = result.isNotEmpty() &&
                !containsActionWord(result.last()) &&
                !containsActionWord(current)
            // E.g. lineHeightPx 40 gives a threshold of 70: top 100 then 160 (gap 60) merges, 100
            // then 180 does not; the first line has no lastTop and never merges.
            if (canJoin && hasGeometry) {
                // При наличии координат решает расстояние до предыдущей строки.
                joinNext = lastTop != null && top!! - lastTop < lineHeightPx * 1.75f
            }

            val shouldMerge = canJoin && joinNext

            if (shouldMerge) {
                val idx = result.lastIndex
                val prev = result[idx]
                // E.g. "Ново-" plus "сибирская" gives "Ново-сибирская"; "Ленина -" normalizes to
                // "Ленина", so the raw-line check restores the dash and gives "Ленина-5";
                // "Ленина," plus "12" gives "Ленина, 12".
                result[idx] = when {
                    // Перенос внутри слова: склеиваем без пробела.
                    spaced.isNotEmpty() && prev.endsWith("-") -> "$prev$current"
                    // Явный перенос слова через дефис остаётся дефисом.
                    previousLineEndsWithDash(raw, index) -> "$prev-$current"
                    // Обычное продолжение строки не соединяем дефисом: это не перенос слова.
                    else -> "$prev, $current"
                }
            } else {
                result.add(current)
            }
            val tail = spaced.trimEnd(' ', '|')
            // Sets the merge flag for the next line; in coordinate mode it is recomputed from
            // distance whenever joining is possible.
            joinNext = tail.endsWith(",") || tail.endsWith("-")
            // Stored even after a merge, so the gap is always measured from the nearest preceding
            // nonempty line.
            lastTop = top
        }
        return result
    }

    /**
     * Выбирает до двух адресов из строк экрана; перебор останавливается
     * на первой строке с действием.
     */

    fun pickAddresses(lines: List<String>): Pair<String?, String?> {
        val result = mutableListOf<String>()
        for (line in lines) {
            val lower = line.lowercase()
            // Строка с действием — дальше адресов нет.
            if (actionWords.any { lower.contains(it) }) break
            // Расстояние до подачи ("2.3 км") / время / остановка — это НЕ адрес.
            if (line.length < 25 && distanceOrStopPattern.containsMatchIn(line)) continue
            // Короткая строка без цифр с названием тарифа (Эконом, Комфорт, Подача)
            // — тоже не адрес. «Вперёд 39» (есть цифра) не режем.
            if (line.length <= 30 && line.none { it.isDigit() } &&
                tariffWords.any { lower.contains(it) }) continue
            // Меньше трёх букв — не адрес.
            val letters = line.count { it.isLetter() }
            // E.g. "5 к" has one letter and is skipped.
            if (letters < 3) continue
            if (!looksLikeAddress(line)) continue
            result.add(line)
            if (result.size == 2) break
        }
        // Returns null for each address not found; one match yields (address, null).
        return result.getOrNull(0) to result.getOrNull(1)
    }

}
