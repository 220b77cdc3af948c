package cn.zenbemex.yueliao.core

/**
 * Nine-key (T9) pinyin editing logic.
 *
 * The composition string interleaves two worlds:
 *  - literal pinyin letters fixed by a syllable already picked ("wo"), and
 *  - pending digit runs the user hasn't resolved yet ("wo64"); after a pick, any
 *    digits of the run left over are kept behind a "'".
 *
 * [choices] maps the pending digit run to candidate syllables (first) and the
 * letters of its first key (appended).
 */
object NineKey {

    /** Multi-letter key (2–9) and the letters it carries, in keypad order. */
    val keys: List<Pair<Char, String>> = listOf(
        '2' to "abc",
        '3' to "def",
        '4' to "ghi",
        '5' to "jkl",
        '6' to "mno",
        '7' to "pqrs",
        '8' to "tuv",
        '9' to "wxyz",
    )

    /**
     * Each letter sits on exactly one key, so the reversed pairs never collide. 'ü' has no entry,
     * so digits() drops it: "lü" gives "5".
     */
    private val digitOfLetter: Map<Char, Char> =
        keys.flatMap { (digit, letters) -> letters.map { it to digit } }.toMap()

    /** Syllables left out of the syllable candidates in [choices]. */
    private val rareSyllables = setOf("yai", "nia", "ng", "din", "eh")
    /** Two-letter initials offered as candidates on their own. */
    private val retroflexInitials = listOf("ch", "sh", "zh")

    /** Keypad digits that spell [pinyin]. */
    fun digits(pinyin: String): String =
        pinyin.mapNotNull { digitOfLetter[it] }.joinToString("")

    /**
     * Split [input] into (text before the first digit, the digit run starting there).
     * null when [input] has no digit.
     */
    private fun pendingDigits(input: String): Pair<String, String>? {
        val start = input.indexOfFirst { it.isDigit() }
        if (start < 0) return null
        var end = start
        // The run ends at the first non-digit, so "wo94'6" yields ("wo", "94").
        while (end < input.length && input[end].isDigit()) end++
        return input.substring(0, start) to input.substring(start, end)
    }

    /**
     * Candidates for the pending digit run of [input]: syllables (except [rareSyllables])
     * whose keypad digits are a prefix of the run, multi-letter ones first (longer, then
     * alphabetical), then "ng" for "64", the matching [retroflexInitials], the single-letter
     * syllables, and finally the letters of the run's first key not listed yet.
     */
    fun choices(input: String, syllables: List<String> = PinyinSyllables.all): List<String> {
        // With no pending digit there is nothing to offer, so the list is empty.
        val (_, digs) = pendingDigits(input) ?: return emptyList()
        val first = digs.firstOrNull() ?: return emptyList()
        // The syllable's key digits must be a prefix of the run. For run "946", "xi" (94) matches
        // but "wo" (96) does not.
        val inputtable = syllables.filter { it !in rareSyllables && digs.startsWith(digits(it)) }
        // longer (more specific) syllables first, then alphabetical
        val multi = inputtable.filter { it.length > 1 }.sortedWith(compareBy({ -it.length }, { it })).toMutableList()
        // "ng" is in [rareSyllables], so it comes back only when the run is exactly "64". It goes
        // after every longer syllable.
        if (digs == "64") multi += "ng"
        // This adds "zh" (94), "ch" (24) or "sh" (74) when the run starts with its digits. The
        // `!in` check skips them if [syllables] already supplied them.
        multi += retroflexInitials.filter { digs.startsWith(digits(it)) && it !in multi }
        val ordered = multi + inputtable.filter { it.length == 1 }.sortedWith(compareBy({ -it.length }, { it }))
        // letters of the first key, in keypad order, as a fallback
        val rawKeys = keys.firstOrNull { it.first == first }?.second?.map { it.toString() }.orEmpty()
        // Drops letters already listed as single-letter syllables, such as "a" for key 2. A run
        // starting with 0 or 1 gets no letters.
        return ordered + rawKeys.filter { it !in ordered }
    }

    /** One typed key: a keypad digit or a literal letter. */
    private sealed interface Key {
        data class Digit(val c: Char) : Key
        data class Letter(val c: Char) : Key
    }

    /** Whether pinyin letter [l] can be typed with key [k]; "ü" is typed as "v". */
    private fun fits(l: Char, k: Key): Boolean {
        // Because 'ü' is treated as 'v', it fits key 8 or a typed 'v'.
        val c = if (l == 'ü') 'v' else l
        return when (k) {
            is Key.Digit -> digitOfLetter[c] == k.c
            is Key.Letter -> k.c == c
        }
    }

    /**
     * Characters that are neither letters nor digits, such as "'" and spaces, are not keys and
     * take no chunk.
     */
    private fun keyTokens(input: String): List<Key> =
        input.lowercase().mapNotNull { c ->
            when {
                c.isDigit() -> Key.Digit(c)
                c.isLetter() -> Key.Letter(c)
                else -> null
            }
        }

    private fun syllablesOf(spelling: String): List<String> =
        spelling.lowercase().split(' ').filter { it.isNotEmpty() }

    /**
     * Split [tokens] into per-syllable chunk lengths so that each syllable is typed
     * by a prefix (at least one letter) of its spelling, one token per letter, and
     * the chunks cover [tokens] exactly. With [strict], every syllable but the last
     * must be typed in full. Longer chunks are tried first.
     * Returns null when no such split exists.
     */
    private fun segmentation(
        syllables: List<String>, tokens: List<Key>, strict: Boolean,
    ): List<Int>? {
        fun walk(i: Int, pos: Int): List<Int>? {
            if (i == syllables.size) return if (pos == tokens.size) emptyList() else null
            val syl = syllables[i]
            val canStop = strict && i != syllables.size - 1
            // Tries the longest chunk first and returns the first full cover, so it prefers longer
            // chunks.
            for (take in (if (canStop) listOf(syl.length) else (syl.length downTo 1))) {
                if (pos + take > tokens.size) continue
                if ((0 until take).any { !fits(syl[it], tokens[pos + it]) }) continue
                walk(i + 1, pos + take)?.let { return listOf(take) + it }
            }
            return null
        }
        // Guards the empty case, where walk(0, 0) would otherwise return an empty split.
        return if (syllables.isEmpty() || tokens.isEmpty()) null else walk(0, 0)
    }

    /**
     * How naturally the typed keys produce [spelling] — lower ranks earlier.
     * 0: every syllable typed in full, or only the last one shortened while all
     * earlier syllables are longer than one letter. 2: a single syllable typed
     * shortened. 1: several syllables, each longer than one letter, typed with one
     * key each. 3: anything else.
     */
    fun habitTier(spelling: String, input: String): Int {
        val syllables = syllablesOf(spelling)
        val tokens = keyTokens(input)
        segmentation(syllables, tokens, strict = true)?.let { chunks ->
            if (chunks.indices.all { chunks[it] == syllables[it].length }) return 0
            if (syllables.size == 1) return 2
            // This is only reached when the last syllable is shortened. "wo men" typed "96m" gives
            // [2, 1].
            if (syllables.dropLast(1).all { it.length > 1 }) return 0
        }
        // initials only: one key per syllable
        if (syllables.size > 1) {
            segmentation(syllables, tokens, strict = false)?.let { chunks ->
                if (chunks.all { it == 1 } && syllables.all { it.length > 1 }) return 1
            }
        }
        return 3
    }

    /** Indices of [spellings] ranked most-natural first (stable among equals); null spellings rank as tier 0. */
    fun rankByTypingHabit(spellings: List<String?>, input: String): List<Int> {
        val tiers = spellings.map { spelling -> spelling?.let { habitTier(it, input) } ?: 0 }
        return spellings.indices.sortedWith(compareBy({ tiers[it] }, { it }))
    }

    /**
     * The pinyin of [spelling] as typed under [input]: each syllable truncated to
     * the number of keys it took, joined by single spaces. null when no segmentation
     * covers the input.
     */
    fun typedSpelling(spelling: String, input: String): String? {
        val syllables = syllablesOf(spelling)
        val tokens = keyTokens(input)
        val take = segmentation(syllables, tokens, strict = true)
            ?: segmentation(syllables, tokens, strict = false)
            ?: return null
        // "ni hao" with "64" gives "n h".
        return syllables.mapIndexed { i, syl -> syl.take(take[i]) }.joinToString(" ")
    }

    /**
     * Commit [choice] for [input]: [choice] replaces the start of the pending digit run,
     * digits left over are kept after a "'", and the text after the run stays as is.
     */
    fun apply(choice: String, input: String): String {
        val (lit, digs) = pendingDigits(input) ?: return input
        // One digit is consumed per letter of [choice]. "wo946" with "xi" becomes "woxi'6".
        val remaining = digs.drop(choice.length)
        return lit + choice + (if (remaining.isEmpty()) "" else "'$remaining") +
            input.substring(lit.length + digs.length)
    }
}
