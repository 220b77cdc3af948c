/*
 * Holds the Compose-observable state of one translation: the source text, the streamed result and
 * its status. Edits to the source, target, tone, address or region all lead into schedule.
 * schedule cancels the pending job and builds a request from the current state. It then either
 * applies a cached result or launches a coroutine in the given scope that runs the client's event
 * stream. Finished results are cached, and the last non-Chinese-source request is remembered so
 * its detected address can fill in later requests for 30 minutes.
 */
package cn.zenbemex.yueliao.core

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.IOException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 一次翻译的所有可变状态 + 组装/防抖逻辑。 */
class TranslationSession(
    private val client: Translating,
    private val scope: CoroutineScope,
    target: TargetLanguage = TargetLanguage.VI,
    tone: Tone = Tone.FRIENDLY,
    address: Address? = null,
    region: Region? = null,
    /** 为 true 时改动原文即自动（防抖）翻译。 */
    private val autoTranslate: Boolean = false,
    internal val debounceMillis: Long = 400,
) {
    /**
     * Failed carries user-facing text produced by message.
     */
    interface Status {
        object Idle : Status
        object Loading : Status
        object Done : Status
        data class Failed(val message: String) : Status
    }

    var source by mutableStateOf("")
        private set
    var translation by mutableStateOf("")
        private set
    var romanizationHint by mutableStateOf<String?>(null)
        private set
    var alternatives by mutableStateOf<List<String>>(emptyList())
        private set
    var detectedAddress by mutableStateOf<DetectedAddress?>(null)
        private set
    var status by mutableStateOf<Status>(Status.Idle)
        private set

    /** 状态变化通知。 */
    var onStatusChange: ((Status) -> Unit)? = null

    /**
     * Starts with the same direction that clear restores.
     */
    var direction by mutableStateOf(Direction.from(true, target))
        private set
    var target by mutableStateOf(target)
        private set
    /**
     * Each option setter compares before assigning, so reassigning an equal value never triggers a
     * retranslation.
     */
    var tone = tone
        set(value) {
            if (field != value) {
                field = value
                optionsChanged()
            }
        }
    var address = address
        set(value) {
            if (field != value) {
                field = value
                optionsChanged()
            }
        }
    var region = region
        set(value) {
            if (field != value) {
                field = value
                optionsChanged()
            }
        }
    /**
     * Keyed by the whole request, so a change in text, direction, tone, address, region or
     * baseline text is a miss; it is emptied wholesale once it holds 50 entries.
     */
    private val cache = HashMap<TranslateRequest, TranslationResult>()
    private var job: Job? = null

    // 最近一条非中文来源请求的原文、时间与识别出的称呼；未显式设置 address 时用于补全。
    private var incoming: Triple<String, Long, DetectedAddress?>? = null

    /**
     * True only for non-blank source with no result or a failed one; Loading and Done both give
     * false.
     */
    val needsTranslation: Boolean
        get() = currentRequest() != null && (status == Status.Idle || status is Status.Failed)
    val canUse: Boolean get() = status == Status.Done && translation.isNotEmpty()

    /** 切换目标语：作用于已有原文/结果。手动模式下未曾翻译则只切语言、保持可编辑（不自动触发）。 */
    fun changeTarget(value: TargetLanguage) {
        if (value == target) return
        target = value
        direction = Direction.detect(source, value)
        if (source.isEmpty()) return
        // In manual mode, with no finished result, the stale result is cleared instead of starting
        // a request.
        if (!autoTranslate && status != Status.Done) {
            resetResult()
            return
        }
        // An existing result, or auto mode, is retranslated at once without debounce.
        schedule(debounce = false)
    }

    /** 更新原文并重新判断方向；自动模式防抖翻译，手动模式只套用缓存或清空结果。 */
    fun changeSource(text: String) {
        if (text == source) return
        source = text
        // 每次改文字都按内容重新判断方向。
        direction = Direction.detect(text, target)
        if (autoTranslate) {
            // 自动模式：防抖后翻译。
            schedule(debounce = true)
        } else {
            // 手动模式：命中缓存就直接显示，否则清空结果等待手动翻译。
            job?.cancel()
            val req = currentRequest()
            // Blank text gives a null request, which resets the result the same way a cache miss
            // does.
            if (req == null || !applyCached(req)) resetResult()
        }
    }

    /** 立即翻译当前原文。 */
    fun translate() {
        // translate and retry behave the same: both skip the debounce and may be served from the
        // cache.
        schedule(debounce = false)
    }

    /** 失败后重试。 */
    fun retry() {
        schedule(debounce = false)
    }

    /** 清空原文与结果，方向复位。 */
    fun clear() {
        // The job is cancelled first so a running stream cannot write into the cleared state.
        job?.cancel()
        source = ""
        direction = Direction.from(true, target)
        resetResult()
    }

    /**
     * Every status change passes through here, so onStatusChange sees each transition.
     */
    private fun changeStatus(value: Status) {
        status = value
        onStatusChange?.invoke(value)
    }

    private fun resetResult() {
        translation = ""
        romanizationHint = null
        detectedAddress = null
        alternatives = emptyList()
        changeStatus(Status.Idle)
    }

    /** 语气/称呼/地域改了：自动模式或已有结果时重翻；否则不动。 */
    private fun optionsChanged() {
        // In manual mode before any result, the new option is only stored and is used by the next
        // translate call.
        if (!autoTranslate && status != Status.Done) return
        schedule(debounce = false)
    }

    private fun currentRequest(): TranslateRequest? {
        val trimmed = source.trim()
        if (trimmed.isEmpty()) return null
        // 入站记录 30 分钟内有效
        val baseline = incoming?.takeIf { System.currentTimeMillis() - it.second < INCOMING_LIFETIME_MS }
        // A prior address is built only when Pronoun.of maps both the detected author and reader;
        // otherwise it is null.
        val priorAddress = baseline?.third?.let { d ->
            val author = Pronoun.of(d.author)
            val reader = Pronoun.of(d.reader)
            if (author != null && reader != null) Address(author, reader) else null
        }
        // An explicitly set address takes precedence over the one inferred from the baseline.
        return TranslateRequest.make(
            trimmed,
            direction,
            tone,
            address ?: priorAddress,
            region,
            baseline?.first,
        )
    }

    /** 缓存命中则直接套用结果并返回 true；未命中返回 false。 */
    private fun applyCached(req: TranslateRequest): Boolean {
        val hit = cache[req] ?: return false
        // A cache hit for a non-Chinese source also refreshes the incoming record's timestamp,
        // extending the 30-minute window.
        if (!req.direction.fromChinese) {
            incoming = Triple(req.text, System.currentTimeMillis(), hit.address)
        }
        translation = hit.translation
        romanizationHint = hit.romanizationHint
        detectedAddress = hit.address
        alternatives = hit.alternatives
        changeStatus(Status.Done)
        return true
    }

    private fun schedule(debounce: Boolean) {
        job?.cancel()
        val req = currentRequest()
        if (req == null) {
            resetResult()
            return
        }
        // On a hit, no coroutine is launched and the status goes straight to Done.
        if (applyCached(req)) return
        job = scope.launch {
            // The delay runs inside the job, so a later call that cancels it during the wait drops
            // this request.
            if (debounce) delay(debounceMillis)
            run(req)
        }
    }

    /** 请求→流式聚合→组装。 */
    private suspend fun run(req: TranslateRequest) {
        // Old results are cleared before Loading so partial Delta text is not appended to a
        // previous translation.
        translation = ""
        romanizationHint = null
        detectedAddress = null
        alternatives = emptyList()
        changeStatus(Status.Loading)
        try {
            // Delta events append text as it streams; the Done event replaces the whole
            // translation and fills the remaining fields.
            client.translate(req).collect { event ->
                when (event) {
                    is TranslationEvent.Delta -> translation += event.text
                    is TranslationEvent.Done -> {
                        val r = event.result
                        // 译成中文时把标点统一成全角。
                        translation = if (req.direction.fromChinese) {
                            r.translation
                        } else {
                            Direction.fullWidthPunctuation(r.translation)
                        }
                        romanizationHint = r.romanizationHint
                        detectedAddress = r.address
                        alternatives = r.alternatives
                    }
                }
            }
            // 一个字都没有才报错。
            if (translation.isEmpty()) {
                // This happens when the stream ends with neither Delta text nor a non-empty Done
                // result.
                changeStatus(Status.Failed("没有拿到译文，点这里重试"))
                return
            }
            // Clearing the cache at 50 entries bounds its size without tracking which entries are
            // oldest.
            if (cache.size >= 50) cache.clear()
            cache[req] = TranslationResult(translation, romanizationHint, detectedAddress, alternatives)
            // Only replies translated from a non-Chinese source become the baseline for later
            // requests.
            if (!req.direction.fromChinese) {
                incoming = Triple(req.text, System.currentTimeMillis(), detectedAddress)
            }
            changeStatus(Status.Done)
        } catch (e: CancellationException) {
            throw e // 取消不是失败
        } catch (e: Exception) {
            changeStatus(Status.Failed(message(e)))
        }
    }

    companion object {
        private const val INCOMING_LIFETIME_MS = 1_800_000L

        /**
         * UnknownHostException is checked before IOException because it is a subclass and would
         * otherwise get the generic connection message.
         */
        fun message(error: Exception): String = when (error) {
            is TranslationError.Server -> error.text
            is TranslationError.RateLimited -> "翻译太频繁了，稍等一下，点这里重试"
            is TranslationError.Http -> "翻译服务出错（${error.code}），点这里重试"
            is UnknownHostException -> "没有网络，点这里重试"
            is IOException -> "连不上翻译服务，点这里重试"
            else -> "翻译失败，点这里重试"
        }
    }
}
