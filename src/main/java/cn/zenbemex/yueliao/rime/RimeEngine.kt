/*
 * Wraps one native Rime session and turns each key press, selection or input rewrite into an
 * EngineSnapshot by reading the commit, context and raw input after the native call. In
 * full-pinyin mode, candidates and spelling come straight from the context array. In nine-key
 * mode, fillNineKeyCandidates rebuilds them from candidateList, reorders them with
 * NineKey.rankByTypingHabit, and may put a sentence from a second, lazily created session in
 * front. engineIndices and fullSentence are rewritten on every nine-key snapshot and read by
 * select, so select must index the candidates of the latest snapshot.
 */
package cn.zenbemex.yueliao.rime

import android.content.Context

import cn.zenbemex.yueliao.core.NineKey

/**
 * RIME 引擎门面 —— 持有一个会话，把 Rime 的 { 提交 / 预编辑 / 候选 / 输入串 }
 * 翻译成输入法能吃的 [EngineSnapshot]。
 *
 * 九宫键用 t9_pinyin 方案，候选经 [NineKey.rankByTypingHabit] 按用户习惯重排——常用的词排到最前；
 * 首选不合习惯时，另用 t9_full 会话的整句候选补在最左。全拼一律保持 luna_pinyin_simp 的引擎原序。
 *
 * [select]：展示顺序与引擎顺序不同，这里用 [engineIndices] 记住展示→引擎的映射位，
 * 选中时走 [RimeNative.selectCandidate]。若显示行里带有 t9_full 整句兜底，[fullSentence] 存它，
 * 选中时直接上屏并重置。
 */
class RimeEngine private constructor(private val session: Long) {

    /**
     * Chooses both the snapshot path and the selection call; only setNineKey changes it, together
     * with the session's schema.
     */
    private var nineKey = false

    /** 展示位 i → 引擎候选位 [engineIndices][i]（引擎原序，-1=整句兜底不在引擎列表）。 */
    private var engineIndices: List<Int> = emptyList()

    /** 当前整句候选（置顶；选中时走它并 [reset]），非兜底时为 null。 */
    private var fullSentence: String? = null

    /** 新会话默认用全拼方案。 */
    init {
        RimeNative.selectSchema(session, RimeRuntime.SCHEMA)
    }

    fun close() {
        RimeNative.destroySession(session)
        // The fallback session exists only after fullSentenceCandidate has created it; 0 means it
        // was never created.
        if (fullPinyinSession != 0L) RimeNative.destroySession(fullPinyinSession)
    }

    fun input(c: Char): EngineSnapshot = send(c.code)

    fun backspace(): EngineSnapshot = send(Key.BACKSPACE)

    /** 选第 [index] 个候选项（展示位）。 */
    fun select(index: Int): EngineSnapshot {
        val full = fullSentence
        // Slot 0 is the sentence only while fullSentence is set; the main session never had that
        // candidate, so the composition is cleared and the text is returned as the commit instead.
        if (nineKey && index == 0 && full != null) {
            reset()
            return snapshot().copy(commit = full)
        }
        // In full-pinyin mode, and for nine-key indices outside the mapping, the index is treated
        // as a position on the current page.
        if (nineKey && index in engineIndices.indices) {
            // 按展示位取映射的引擎位
            RimeNative.selectCandidate(session, engineIndices[index])
        } else {
            RimeNative.selectCandidateOnPage(session, index)
        }
        return snapshot()
    }

    /** 回车：上屏原编码。 */
    fun commitRaw(): EngineSnapshot = send(Key.RETURN)

    fun page(forward: Boolean): EngineSnapshot =
        send(if (forward) Key.PAGE_DOWN else Key.PAGE_UP)

    /** 清空当前会话的组合状态。 */
    fun reset() {
        RimeNative.clearComposition(session)
    }

    /** 切换输入模式：九宫键用 t9_pinyin，全拼用 luna_pinyin_simp。 */
    fun setNineKey(on: Boolean) {
        nineKey = on
        RimeNative.selectSchema(session, if (on) RimeRuntime.NINE_KEY_SCHEMA else RimeRuntime.SCHEMA)
    }

    /**
     * 直接把会话的原始输入串写成 [text]，返回新快照。
     */
    fun replaceInput(text: String): EngineSnapshot {
        RimeNative.setInput(session, text)
        return snapshot()
    }

    private fun send(keycode: Int): EngineSnapshot {
        RimeNative.processKey(session, keycode, 0)
        return snapshot()
    }

    private fun snapshot(): EngineSnapshot {
        val commit = RimeNative.getCommit(session)
        // preedit 是活文字（只会有一条）；候选在它之后，每条占两行（字词 + 注释拼音）。
        // 首条注释作为 spelling。
        val ctx = RimeNative.getContext(session)
        val input = RimeNative.getInput(session).orEmpty()
        val preedit = ctx?.firstOrNull().orEmpty()
        // In nine-key mode the context candidates are skipped here and filled later. Example: ctx
        // [ni, 你, ni, 呢, ne] gives candidates [你, 呢] and spelling "ni"; a null ctx gives no
        // candidates.
        var snap = if (nineKey || ctx == null) EngineSnapshot(
            commit = commit, preedit = preedit, input = input
        ) else EngineSnapshot(
            commit = commit,
            preedit = preedit,
            candidates = (1 until ctx.size step 2).map { ctx[it] },
            spelling = (2 until ctx.size step 2).map { ctx[it] }.firstOrNull()?.takeIf { it.isNotEmpty() },
            input = input,
        )
        if (nineKey) snap = fillNineKeyCandidates(snap)
        return snap
    }

    /**
     * 九宫键候选装配：
     *
     *  - t9_pinyin 的候选按 [NineKey.rankByTypingHabit] 重排，常用在左。
     *  - 仅当首选候选的习惯分为 3 且输入非空时，查 t9_full 的整句候选；
     *    其拼音习惯分为 0 时把整句单独补在最左。
     *
     * 只重排展示，不增删引擎候选。
     */
    private fun fillNineKeyCandidates(result: EngineSnapshot): EngineSnapshot {
        // 引擎候选（t9_pinyin），铺平为 [文字, 注释, …]
        val flat = RimeNative.candidateList(session, NINE_KEY_CANDIDATE_LIMIT)
        val words = (0 until flat.size step 2).map { flat[it] }
        // Example: flat [你, ni, 呢, ""] gives words [你, 呢] and comments [ni, null]; empty comments
        // become null before ranking.
        val engineComments = (1 until flat.size step 2).map { flat[it].ifEmpty { null } }
        // 常用在左
        val engineIdx = NineKey.rankByTypingHabit(engineComments, result.input)
        engineIndices = engineIdx
        val engineWords = engineIdx.map { words[it] }
        // 首选候选的习惯分：决定要不要补整句；无首选或无注释按 3 算
        val topHabitTier = engineIdx.firstOrNull()?.let { engineComments[it] }
            ?.let { NineKey.habitTier(it, result.input) } ?: 3
        fullSentence = null
        // Any tier other than 3, or an empty input, keeps the ranked engine list with the top
        // candidate's comment as spelling.
        if (topHabitTier != 3 || result.input.isEmpty()) return result.copy(
            candidates = engineWords, spelling = engineIdx.firstOrNull()?.let { engineComments[it] }
        )
        val (sentenceWord, sentencePinyin) =
            fullSentenceCandidate(result.input) ?: return result.copy(
                candidates = engineWords, spelling = engineIdx.firstOrNull()?.let { engineComments[it] }
            )
        // The sentence is shown only when its own pinyin scores tier 0 against the input.
        if (NineKey.habitTier(sentencePinyin, result.input) != 0) return result.copy(
            candidates = engineWords, spelling = engineIdx.firstOrNull()?.let { engineComments[it] }
        )
        // 整句补在左，展示图整句 + 引擎候选；引擎映射前补 -1（整句不在引擎列表）
        fullSentence = sentenceWord
        // Prepending -1 shifts each mapping one slot right, so display slot i+1 still reaches
        // engineIdx[i]; select handles slot 0 before reading this list.
        engineIndices = listOf(-1) + engineIdx
        return result.copy(
            candidates = listOf(sentenceWord) + engineWords,
            spelling = sentencePinyin      // 标整句的拼音
        )
    }

    /**
     * 整句兜底会话（t9_full）：按需创建一次并复用，
     * 取当前输入串的最佳候选（常为整句）+ 拼音。
     */
    private var fullPinyinSession: Long = 0

    private fun fullSentenceCandidate(input: String): Pair<String, String>? {
        // 隔离在独立 t9_full 会话，不改主会话 t9_pinyin 的方案
        if (fullPinyinSession == 0L) {
            // If creation fails, the field stays 0, so creation is tried again on the next call.
            fullPinyinSession = RimeNative.createSession().takeIf { it != 0L } ?: return null
            RimeNative.selectSchema(fullPinyinSession, RimeRuntime.NINE_KEY_FULL_SCHEMA)
        }
        // The whole input is overwritten, so the fallback session mirrors the main session's raw
        // input on each call.
        RimeNative.setInput(fullPinyinSession, input)
        val ctx = RimeNative.getContext(fullPinyinSession) ?: return null
        // Without a first comment there is no pinyin to score, so no sentence is offered.
        if (ctx.size < 3 || ctx[2].isEmpty()) return null  // [preedit, candidate0, comment0]
        return ctx[1] to ctx[2]
    }

    private object Key {
        /**
         * Keysym codes passed to processKey with a zero modifier mask.
         */
        const val RETURN = 0xff0d
        const val BACKSPACE = 0xff08
        const val PAGE_UP = 0xff55
        const val PAGE_DOWN = 0xff56
    }

    companion object {
        /** 九宫键候选池的深度。 */
        private const val NINE_KEY_CANDIDATE_LIMIT = 60

        /**
         * Rime 运行时就绪后为 [context] 新建会话；未就绪或建会话失败返回 null。
         */
        fun create(context: Context): RimeEngine? {
            // A session is created only after the runtime has started; createSession returning 0
            // counts as failure.
            if (!RimeRuntime.startIfReady(context)) return null
            val session = RimeNative.createSession().takeIf { it != 0L } ?: return null
            return RimeEngine(session)
        }
    }
}
