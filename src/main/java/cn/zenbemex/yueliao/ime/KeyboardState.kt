package cn.zenbemex.yueliao.ime

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import cn.zenbemex.yueliao.MainActivity
import cn.zenbemex.yueliao.core.Direction
import cn.zenbemex.yueliao.core.Gender
import cn.zenbemex.yueliao.core.NineKey
import cn.zenbemex.yueliao.core.PhraseBook
import cn.zenbemex.yueliao.core.Region
import cn.zenbemex.yueliao.core.Relation
import cn.zenbemex.yueliao.core.RelationGroup
import cn.zenbemex.yueliao.core.Settings
import cn.zenbemex.yueliao.core.TargetLanguage
import cn.zenbemex.yueliao.core.Tone
import cn.zenbemex.yueliao.core.Translating
import cn.zenbemex.yueliao.core.TranslationClient
import cn.zenbemex.yueliao.core.TranslationSession
import cn.zenbemex.yueliao.rime.EngineSnapshot
import cn.zenbemex.yueliao.rime.RimeEngine
import cn.zenbemex.yueliao.rime.RimeRuntime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The keyboard's observable state and its key handling. */
class KeyboardState(
    private val context: Context,
    val settings: Settings = Settings(context),
    private val scope: CoroutineScope,
    client: Translating = TranslationClient(settings),
) {
    enum class Layer { LETTERS, NUMBERS }

    /** What the keyboard area is showing: the keys, the quick phrases, or another panel. */
    enum class Area { KEYS, PHRASES, MORE, LAYOUTS }

    /** Null until an engine could be created (the dictionary may still need deploying). */
    private var engine: RimeEngine? = null

    /** Where typed text goes when it is not going into the card. */
    var output: KeyboardOutput? = null

    var layer by mutableStateOf(Layer.LETTERS)
    var isChinese by mutableStateOf(true)

    /** Next letter typed capitalizes. */
    var isShifted by mutableStateOf(false)

    /** Which keyboard we are on: true 九宫, false 全键. */
    var nineKey by mutableStateOf(settings.nineKey)
        private set

    var preedit by mutableStateOf("")
        private set
    var candidates by mutableStateOf<List<String>>(emptyList())
        private set

    /** The engine's raw input (digits, or already-chosen letters, on 九宫). */
    var engineInput by mutableStateOf("")
        private set

    /** Readable pinyin reported by the engine, if it has one. */
    var spelling by mutableStateOf<String?>(null)
        private set

    // Translation mode
    var isTranslating by mutableStateOf(false)
        private set
    var showsTranslateOptions by mutableStateOf(false)

    /** The text in the source card; every change is passed on to [translation]. */
    var translateSource by mutableStateOf("")
        private set

    var cardCursor by mutableIntStateOf(0)
        private set
    var cardFocused by mutableStateOf(true)
        private set

    var toast by mutableStateOf<String?>(null)
        internal set

    private var toastJob: Job? = null

    /** Translates the source card's text. */
    val translation = TranslationSession(
        client = client,
        scope = scope,
        target = settings.targetLanguage,
        tone = settings.tone,
        address = settings.address,
        region = settings.region,
        autoTranslate = false,
    )

    val phrases: PhraseBook by lazy { PhraseBook.load(context) }

    /** What this keyboard last wrote into the host field, so a new result can replace it. */
    private var writtenTranslation = ""

    private val voice = VoiceInput(context)

    var listening by mutableStateOf(false)
        private set

    /** The partial recognition result while listening. */
    var voiceText by mutableStateOf("")
        private set

    init {
        // A finished translation is written into the host; a failure is shown for longer.
        translation.onStatusChange = { status ->
            if (status is TranslationSession.Status.Done) {
                // writeTranslationToHost itself checks writesToHost, so a Done while translating
                // into Chinese writes nothing.
                writeTranslationToHost()
            }
            if (status is TranslationSession.Status.Failed) {
                // Failures stay up for 4 seconds, twice the default.
                showToast(status.message, 4000)
            }
        }
    }

    /** Bumped whenever the host editor changes, so editor-dependent labels recompose. */
    var editorVersion by mutableIntStateOf(0)
        private set

    fun editorChanged() {
        editorVersion++
    }

    // ---- Translation mode -----------------------------------------------------

    private fun withEngine(block: (RimeEngine) -> EngineSnapshot) {
        val e = engine
        if (e == null) {
            // No engine yet: try to create it, or start deploying the dictionary.
            reloadEngineIfNeeded()
            return
        }
        apply(block(e))
    }

    /** Creates the engine if there is none; if the dictionary is not deployed yet, deploys it
     *  in the background (unless that is already underway) and retries afterwards. */
    fun reloadEngineIfNeeded() {
        if (engine != null) return
        val created = RimeEngine.create(context)
        if (created != null) {
            // The mode is set before the engine is stored, so no input reaches it in the wrong
            // mode.
            created.setNineKey(nineKey)
            engine = created
            // An empty snapshot resets preedit and candidates that may still show from before.
            apply(EngineSnapshot())
            return
        }
        // Several taps during deployment must not start a second deploy or repeat the toast.
        if (RimeRuntime.status == RimeRuntime.Status.DEPLOYING) return // already underway

        showToast("第一次使用，正在准备词库，大约半分钟…", 4000)
        scope.launch {
            withContext(Dispatchers.IO) { RimeRuntime.deploy(context) }
            if (RimeRuntime.status == RimeRuntime.Status.DEPLOYED) {
                // The engine is still null here, so this call tries to create it again now that
                // the dictionary is deployed.
                reloadEngineIfNeeded()
                showToast("词库准备好了")
            } else {
                val why = RimeRuntime.failure ?: "未知原因"
                showToast("词库准备失败：$why", 5000)
            }
        }
    }

    fun tapLetter(letter: Char) {
        // The engine is given lowercase letters; shift plays no part in Chinese input.
        if (isChinese) withEngine { it.input(letter.lowercaseChar()) }
        else {
            output(if (isShifted) letter.uppercase() else letter.toString())
            isShifted = false
        }
    }

    /** 九宫 only: tap a zone, get back up to three letters. */
    fun tapDigit(digit: Char) = withEngine { it.input(digit) }

    /** 九宫 only: the syllable separator. */
    fun tapDelimiter() {
        // Outside a composition the separator key does nothing.
        if (!isComposing) return
        withEngine { it.input('\'') }
    }

    /** 九宫 only: lock an ambiguous syllable into the engine's input. */
    fun chooseSyllable(syllable: String) = withEngine {
        it.replaceInput(NineKey.apply(syllable, engineInput))
    }

    /** Throw the whole composition away. */
    fun clearComposition() {
        engine?.reset()
        apply(EngineSnapshot())
    }

    /** Whether the small key acts as "retype": always while composing, otherwise only in
     *  editors whose return key is a plain newline. */
    val smallKeyRetypes: Boolean
        get() {
            // Read only so this getter is re-evaluated when editorChanged bumps the counter.
            editorVersion
            return isComposing || (output?.returnType ?: ReturnType.DEFAULT) == ReturnType.DEFAULT
        }

    /** Undo the composition, or else clear the translation source. */
    fun retype() {
        if (isComposing) clearComposition()
        else if (isTranslating) clearTranslateSource()
    }

    /** Switch between 九宫 and 全键; the composition is cleared because the engine input
     *  means something different on each. */
    fun useNineKey(on: Boolean) {
        // The composition is dropped before the mode changes, since the same input means something
        // different on each keyboard.
        engine?.reset()
        apply(EngineSnapshot())
        nineKey = on
        settings.nineKey = on
        engine?.setNineKey(on)
        isChinese = true
        layer = Layer.LETTERS
        area = Area.KEYS
    }

    fun tapSymbol(symbol: String) {
        // Mid-composition, a symbol key commits the first candidate first.
        if (isComposing) commitFirstCandidate()
        output(symbol)
    }

    fun tapSpace() {
        if (isComposing) commitFirstCandidate() else output(" ")
    }

    fun tapReturn() {
        // While composing, return commits the raw letters.
        if (isComposing) {
            withEngine { it.commitRaw() }
            return
        }
        // A translation that is still loading has to say so, or the tap looks swallowed.
        if (writesToHost && translateSource.isNotEmpty() &&
            translation.status is TranslationSession.Status.Loading) {
            showToast("正在翻译，稍等一下")
            return
        }
        // Return means "now": translate immediately instead of waiting for the debounce.
        if (writesToHost && translation.needsTranslation) {
            translation.translate()
            showToast("正在翻译，译好后再按一次")
            return // the result is written into the host ([onStatusChange]); sending now would send the source
        }
        output?.performReturn()
        // The host just received return with the translation in it, so the record is dropped
        // without deleting and the card starts empty for the next message.
        if (isTranslating) {
            writtenTranslation = ""
            translateSource = ""
            cardCursor = 0
            translation.clear()
        }
    }

    /** The label of the return key for the current editor. */
    val returnLabel: String
        get() {
            editorVersion
            if (isComposing) return "确定"
            return when (output?.returnType ?: ReturnType.DEFAULT) {
                ReturnType.SEND -> "发送"
                ReturnType.SEARCH -> "搜索"
                ReturnType.GO -> "前往"
                ReturnType.DONE -> "完成"
                ReturnType.NEXT -> "下一项"
                ReturnType.DEFAULT -> "换行"
            }
        }

    /** Highlight the return key only when it has an action and there is text to act on. */
    val returnIsPrimary: Boolean
        get() {
            editorVersion
            if ((output?.returnType ?: ReturnType.DEFAULT) == ReturnType.DEFAULT) return false
            if (isComposing) return false
            return output?.hasText == true || translateSource.isNotEmpty()
        }

    fun tapBackspace(stayInCard: Boolean = false) {
        if (isComposing) {
            withEngine { it.backspace() }
            return
        }
        // An empty card falls through, so backspace goes to the host unless stayInCard keeps it in
        // the card.
        if (typesIntoCard && translateSource.isNotEmpty()) {
            if (cardCursor > 0) {
                val c = cardCursor
                // Removes the one character before the cursor; at position 0 nothing changes.
                translateSource = translateSource.removeRange(c - 1, c)
                cardCursor = c - 1
                updateSource()
            }
        } else if (!(stayInCard && typesIntoCard)) {
            // A backspace meant for the card never reaches the host field.
            output?.deleteBackward()
        }
    }

    fun selectCandidate(index: Int) = withEngine { it.select(index) }
    fun pageCandidates() = withEngine { it.page(true) }

    fun toggleLanguage() {
        // The typed letters are kept as text before the language flips.
        if (isComposing) withEngine { it.commitRaw() } // the original letters
        isChinese = !isChinese
        isShifted = false
    }

    // ---- Cursor ---------------------------------------------------------------

    /** Keys go into the card while the translate panel is open on it, otherwise into the host. */
    val typesIntoCard: Boolean get() = isTranslating && cardFocused

    fun moveCursor(offset: Int) {
        if (isComposing) return // moving inside the composition has no meaning
        if (typesIntoCard) {
            // Clamped to the source, e.g. length 5, cursor 4, offset +3 lands on 5.
            cardCursor = (cardCursor + offset).coerceIn(0, translateSource.length)
        } else {
            output?.moveCursor(offset)
        }
    }

    /** Point the keys back at the card, keeping what has been written. */
    fun focusCard() {
        if (isTranslating && !cardFocused) cardFocused = true
    }

    /** The host cursor moved: if the host has text, the keys go back to the host. */
    fun hostCursorMoved() {
        if (isTranslating && cardFocused) {
            val o = output
            if (o != null && o.hasText) {
                // The composition belonged to the card, so it is dropped before the keys move to
                // the host.
                if (isComposing) clearComposition()
                cardFocused = false
            }
        }
    }

    /** Whether translations are written into the host field (only when translating from Chinese). */
    val writesToHost: Boolean get() = isTranslating && translation.direction.fromChinese

    /** The panel is taller while its options show or when translating into Chinese. */
    val panelExpanded: Boolean get() = showsTranslateOptions || !translation.direction.fromChinese

    /** Height of the translate panel, or null while it is closed. */
    val panelHeight: Float?
        get() {
            if (!isTranslating) return null
            // Options showing take precedence over the expanded height.
            val base = if (showsTranslateOptions) KeyboardMetrics.PANEL_OPTIONS_HEIGHT
                else if (panelExpanded) KeyboardMetrics.PANEL_EXPANDED_HEIGHT else KeyboardMetrics.PANEL_LINE_HEIGHT
            return KeyboardMetrics.panelHeight(base)
        }

    fun toggleTranslatePanel() {
        if (isTranslating) closeTranslatePanel() else openTranslatePanel()
    }

    /** Opens the translate panel; [showOptions] opens it with its options showing. */
    fun openTranslatePanel(showOptions: Boolean = false) {
        engine?.reset()
        apply(EngineSnapshot())
        isChinese = true
        cardFocused = true
        // The picker opens on the group of the saved relation, or none.
        shownGroup = settings.relation?.group
        area = Area.KEYS
        showsTranslateOptions = showOptions
        isTranslating = true
    }

    fun closeTranslatePanel() {
        engine?.reset()
        apply(EngineSnapshot())
        // Dropping the record without deleting leaves the last written translation in the host
        // after the panel closes.
        writtenTranslation = ""
        translateSource = ""
        cardCursor = 0
        translation.clear()
        showsTranslateOptions = false
        cardFocused = true
        isTranslating = false
    }

    /** Wipe the source together with the card's cursor. */
    fun clearTranslateSource() {
        translateSource = ""
        cardCursor = 0
        updateSource()
    }

    fun toggleTargetLanguage() {
        // Any target other than VI switches to VI; VI switches to EN.
        val t = if (translation.target == TargetLanguage.VI) TargetLanguage.EN else TargetLanguage.VI
        settings.targetLanguage = t
        translation.changeTarget(t)
        showToast("已切换到${t.pairLabel}")
    }

    fun setTone(tone: Tone) {
        settings.tone = tone
        // The setting is written first, so settings.address already reflects the new tone.
        translation.address = settings.address
        translation.tone = tone
        settingsVersion++
    }

    /** Bumped on every settings change, so that readers of [settings] recompose. */
    var settingsVersion by mutableIntStateOf(0)
        private set

    val relation: Relation?
        get() {
            // Read only so readers recompose when settingsVersion is bumped.
            settingsVersion
            return settings.relation
        }

    fun setGender(gender: Gender) {
        settings.gender = gender
        translation.address = settings.address
        settingsVersion++
    }

    /** The relation group currently shown in the picker. */
    var shownGroup by mutableStateOf<RelationGroup?>(null)
        private set

    fun setRelation(relation: Relation?) {
        settings.relation = relation
        shownGroup = relation?.group
        translation.address = settings.address
        settingsVersion++
    }

    /** A group with exactly one member is chosen directly; otherwise its members are shown. */
    fun showGroup(group: RelationGroup) {
        // singleOrNull gives null for an empty group too, which then is shown rather than chosen.
        val single = group.relations.singleOrNull()
        if (single != null) setRelation(single)
        else shownGroup = group
    }

    fun setRegion(region: Region?) {
        settings.region = region
        translation.address = settings.address
        translation.region = region
        settingsVersion++
    }

    /** The relation implied by a finished Vietnamese-to-Chinese translation, unless it would
     *  give the form of address already in use. */
    val suggestedRelation: Relation?
        get() {
            // Only a finished Vietnamese-to-Chinese translation with a detected address gives a
            // suggestion.
            settingsVersion
            if (!isTranslating || translation.direction != Direction.VI_TO_ZH ||
                translation.status != TranslationSession.Status.Done) return null
            val addr = translation.detectedAddress ?: return null
            val rel = Relation.matching(addr) ?: return null
            // Saved choices win; the detected address only fills what is not set.
            val gender = settings.gender ?: addr.impliedGender
            val region = settings.region ?: addr.impliedRegion
            // No suggestion when taking it would give the address already in use.
            if (rel.address(gender, region, settings.tone) == settings.address) return null
            return rel
        }

    fun applySuggestedRelation() {
        val addr = translation.detectedAddress ?: return
        val rel = Relation.matching(addr) ?: return
        // Fill gender and region from the detection only where none is saved.
        if (settings.gender == null) {
            addr.impliedGender?.let { settings.gender = it }
        }
        if (settings.region == null) {
            // Goes through setRegion so translation.region is updated as well as the setting.
            addr.impliedRegion?.let { setRegion(it) }
        }
        // setRelation runs last, so translation.address reflects the gender and region filled in
        // above.
        setRelation(rel)
        showToast("称呼已设为：对方是${rel.label}")
    }

    /** Translates the clipboard's text, opening the panel if needed. */
    fun pasteAndTranslate() {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Only the first clip item is used, as trimmed text.
        val text = clipboard.primaryClip
            ?.takeIf { it.itemCount > 0 }
            ?.getItemAt(0)
            ?.coerceToText(context)
            ?.toString()
            ?.trim()
        if (text.isNullOrEmpty()) {
            showToast("剪贴板是空的，先复制对方的消息")
            return
        }
        if (isTranslating) {
            // Already open: only the composition is dropped, the source is replaced below.
            engine?.reset()
            apply(EngineSnapshot())
        } else {
            openTranslatePanel()
        }
        // The source is capped at 1000 characters.
        translateSource = text.take(1000)
        cardCursor = translateSource.length
        updateSource()
        translation.translate()
    }

    fun copyTranslation() {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("越聊译文", translation.translation))
        showToast("已复制")
    }

    // ---- Voice ----------------------------------------------------------------

    fun startVoice() {
        if (listening) return
        // Otherwise the recognised words land in the middle of an open composition.
        if (isComposing) commitFirstCandidate()
        val problem = voice.start(
            { voiceText = it },
            { finishVoice(it) },
            { message ->
                listening = false
                voiceText = ""
                showToast(message)
            },
        )
        when (problem) {
            // Listening is set only when start reported no problem; failures leave it false.
            null -> { listening = true; voiceText = "" }
            VoiceInput.Problem.Unavailable ->
                showToast("这台手机没有语音识别服务，用不了语音输入", 4000)
            VoiceInput.Problem.NoPermission -> {
                // The permission request needs an activity, so open the app to ask for it.
                showToast("第一次用语音，请在越聊 App 里允许使用话筒", 4000)
                // Starting an activity from this non-activity context needs
                // FLAG_ACTIVITY_NEW_TASK.
                context.startActivity(Intent(context, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra(MainActivity.EXTRA_ASK_MIC, true))
            }
        }
    }

    fun stopVoice() { if (listening) voice.stop() }

    private fun finishVoice(text: String) {
        listening = false
        voiceText = ""
        val trimmed = text.trim()
        // A blank result inserts nothing.
        if (trimmed.isEmpty()) {
            showToast("没听清，再说一次")
            return
        }
        // Dictation into the card is translated right away.
        if (typesIntoCard) {
            // Goes through output, so the text lands at the card cursor and updates the source
            // before translating.
            output(trimmed)
            translation.translate()
        } else {
            output?.insertText(trimmed)
        }
    }

    // ---- Temporary areas ----------------------------------------------------------

    var area by mutableStateOf(Area.KEYS)

    fun togglePhrases() {
        if (isComposing) withEngine { it.commitRaw() }
        area = if (area == Area.PHRASES) Area.KEYS else Area.PHRASES
    }

    fun toggleMore() {
        if (isComposing) withEngine { it.commitRaw() }
        area = if (area == Area.MORE) Area.KEYS else Area.MORE
    }

    /** Inserts the phrase's Vietnamese text into the host. */
    fun insertPhrase(phrase: PhraseBook.Phrase) {
        output?.insertText(phrase.vi)
    }

    fun setPreviewSource(text: String) {
        translateSource = text
        cardCursor = text.length
        updateSource()
    }

    /** Commits the first candidate, or the raw input when there are no candidates. */
    private fun commitFirstCandidate() {
        // With no candidates the letters themselves are committed, so the composition always ends.
        if (candidates.isEmpty()) withEngine { it.commitRaw() } else withEngine { it.select(0) }
    }

    private fun apply(snapshot: EngineSnapshot) {
        // An empty commit is ignored; a commit goes through output, so it reaches the card or the
        // host like any typed text.
        snapshot.commit?.takeIf { it.isNotEmpty() }?.let { output(it) }
        preedit = snapshot.preedit
        candidates = snapshot.candidates
        engineInput = snapshot.input
        spelling = snapshot.spelling
    }

    /** Sends text to the card at its cursor when the keys type into it, otherwise to the host. */
    private fun output(text: String) {
        if (typesIntoCard) {
            // Clamped so a stale cursor cannot cut out of range, e.g. source "abc", cursor 2, text
            // "x" gives "abxc" with cursor 3.
            val at = cardCursor.coerceIn(0, translateSource.length)
            translateSource = translateSource.substring(0, at) + text + translateSource.substring(at)
            cardCursor = at + text.length
            updateSource()
        } else {
            output?.insertText(text)
        }
    }

    /** Passes the source on, and takes back a written translation once the host no longer
     *  receives translations or the source is empty. */
    private fun updateSource() {
        // Read before changeSource, because writesToHost depends on translation.direction, which
        // is read again once the source has been passed on.
        val wroteToHost = writesToHost
        translation.changeSource(translateSource)
        if (wroteToHost && !writesToHost) removeWrittenTranslation()
        // An empty card takes back whatever translation it produced.
        if (translateSource.isEmpty()) removeWrittenTranslation()
    }

    private fun writeTranslationToHost() {
        if (!writesToHost || !translation.canUse) return
        val result = translation.translation
        // A repeated Done with the same result writes nothing, so the host never gets the text
        // twice.
        if (result == writtenTranslation) return
        // The previous result is taken back first, so the host holds only the latest translation.
        removeWrittenTranslation()
        output?.insertText(result)
        writtenTranslation = result
    }

    /** Deletes the last written translation, but only if the text before the cursor still
     *  ends with it (or is unknown). */
    private fun removeWrittenTranslation() {
        val out = output ?: return

        val before = writtenTranslation
        // The record is cleared before the checks, so a second call never deletes the same text
        // again.
        writtenTranslation = ""
        if (before.isEmpty()) return

        val text = out.textBeforeCursor
        // Deletes only when the text before the cursor ends with the written translation, or is
        // wholly a tail of it, or cannot be read (null). Otherwise the host text is left alone and
        // only the record is dropped.
        if (text == null || text.endsWith(before) || before.endsWith(text)) {
            out.deleteBefore(before.length)
        }
    }

    fun showToast(message: String, millis: Long = 2000) {
        toast = message
        // The earlier timer is cancelled so it cannot clear the new message early.
        toastJob?.cancel()
        // Clears the toast after the delay, unless another message replaced it meanwhile.
        toastJob = scope.launch {
            delay(millis)
            // Compared so a message set by other code after this one is not cleared.
            if (toast == message) toast = null
        }
    }

    fun close() {
        voice.cancel()
        engine?.close()
        // Left null so reloadEngineIfNeeded can create a new engine later.
        engine = null
    }

    // ---- Derived, for the UI ---------------------------------------------------

    val isComposing: Boolean get() = preedit.isNotEmpty()

    val showsNineKey: Boolean get() = nineKey && isChinese && layer == Layer.LETTERS

    /** The composition as shown: on 九宫 the readable spelling when there is one,
     *  otherwise the preedit. */
    val displayPreedit: String
        get() {
            val spelling = spelling
            if (nineKey && !spelling.isNullOrEmpty()) {
                // Falls back to the engine's spelling when NineKey.typedSpelling gives null.
                return NineKey.typedSpelling(spelling, engineInput) ?: spelling
            }
            return preedit
        }

    /** 九宫 only: the pinyin syllables the current input could stand for. */
    val pinyinChoices: List<String> get() =
        if (nineKey) NineKey.choices(engineInput) else emptyList()

}
