/*
 * Drives the keyboard service end to end through KeyboardHost: each test builds a host on an
 * EditText, waits for the dictionary, taps keys by their labels, and checks the editor's text or
 * what the keyboard shows. SystemImeShadow swaps InputMethodService's hide and switch calls for
 * flags in its companion object, so a test can decide whether switching is offered and can check
 * whether hiding happened. start pauses frames and resets those flags before any host exists, and
 * end closes every host the test opened. The dictation and read-aloud tests register a recognizer,
 * grant or withhold permissions, and trigger Robolectric's speech and TTS shadows by hand.
 */
package cn.zenbemex.yueliao

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.inputmethodservice.InputMethodService
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.text.InputType
import android.view.inputmethod.EditorInfo
import cn.zenbemex.yueliao.core.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowService
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

/** The system side of an input method that Robolectric leaves out: hiding and switching to the next one. */
@Implements(InputMethodService::class)
class SystemImeShadow : ShadowService() {
    /**
     * Only records that hiding was asked for; the flags are ignored and the window is left as it
     * is.
     */
    @Implementation
    fun requestHideSelf(flags: Int) {
        hidden = true
    }

    /**
     * Returns whatever the test set; in editorActionNewlineSwipeSwitchAndDismiss, true makes the
     * keyboard show an input-mode key where "123" would be.
     */
    @Implementation
    fun shouldOfferSwitchingToNextInputMethod(): Boolean = offersSwitch

    /**
     * Records the switch and reports success whatever onlyCurrentIme is.
     */
    @Implementation
    fun switchToNextInputMethod(onlyCurrentIme: Boolean): Boolean {
        switched = true
        return true
    }

    /**
     * These flags live in the companion object and are shared by every shadow instance; start
     * resets hidden and offersSwitch so that each test starts with both false.
     */
    companion object {
        var hidden = false
        var offersSwitch = false
        var switched = false
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SystemImeShadow::class])
class KeyboardTest {
    /**
     * Reads the same settings the keyboard writes, so a test can check a layout choice right after
     * tapping it.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val settings = Settings(app)

    @Before
    fun start() {
        // Frames are paused and the flags reset before any KeyboardHost is built in the test.
        ComposeUi.pauseFrames()
        SystemImeShadow.hidden = false
        SystemImeShadow.offersSwitch = false
    }

    /**
     * Destroys every host opened during the test, as KeyboardHost.closeAll describes.
     */
    @After
    fun end() = KeyboardHost.closeAll()

    /**
     * A fresh keyboard opens on the nine-key layout, so this picks 全键盘拼音 through 键盘选择 before the
     * test types letters.
     */
    private fun fullKeys() = KeyboardHost().ready().also { it.tap("键盘选择"); it.tap("全键盘拼音") }

    @Test
    fun fullKeyPinyin() {
        val host = fullKeys()
        // "jintian" builds up as a composition; tapping the 今天 candidate commits it to the editor.
        host.type("j", "i", "n", "t", "i", "a", "n")
        host.tap("今天")
        assertEquals("今天", host.text)
        // 空格 commits the first candidate for "nihao", appending 你好.
        host.type("n", "i", "h", "a", "o", "空格")
        assertEquals("今天你好", host.text)
        // 确定 commits the raw letters "hao" rather than a candidate.
        host.type("h", "a", "o", "确定")
        assertEquals("今天你好hao", host.text)
        // With no composition left, 删除 removes the editor's last character: "hao" becomes "ha".
        host.tap("删除")
        assertEquals("今天你好ha", host.text)
        // 分词 puts a syllable break after "xi", so "xian" stays two syllables and the
        // single-syllable 先 is not offered.
        host.type("x", "i", "分词", "a", "n")
        assertTrue(host.has("xi'an") || host.has("xi an"))
        assertFalse(host.has("先"))
    }

    @Test
    fun nineKeyPinyin() {
        val host = KeyboardHost().ready()
        // The key groups spell 5-4-6-8-4-2-6, the nine-key digits for "jintian".
        host.type("JKL", "GHI", "MNO", "TUV", "GHI", "ABC", "MNO")
        host.tap("今天")
        assertEquals("今天", host.text)
        // 64426 can be read more than one way; tapping the "ni" choice pins the first syllable,
        // leaving "hao" to be read from the rest.
        host.type("MNO", "GHI", "GHI", "ABC", "MNO")
        host.tap("ni")
        assertTrue(host.has("hao"))
        assertTrue(host.has("你好"))
        // 重输 drops the composition without touching the editor; the toolbar with 更多功能 comes back.
        host.tap("重输")
        assertTrue(host.has("更多功能"))
        assertEquals("今天", host.text)
    }

    @Test
    fun englishShiftSymbolsAndComma() {
        val host = fullKeys()
        // Traced: "，" goes straight in, 中/英 switches to English, ⇪ uppercases only the next letter
        // ("H" then "i"), "," types an ASCII comma, 123 types "1", and 拼音 brings back the letter
        // keys (hence "q").
        host.type("，", "中/英", "⇪", "H", "i", ",", "123", "1", "拼音")
        assertEquals("，Hi,1", host.text)
        assertTrue(host.has("q"))
    }

    @Test
    fun layoutChoiceIsRemembered() {
        val host = KeyboardHost().ready()
        host.tap("键盘选择")
        host.tap("全键盘拼音")
        // Each layout choice is written to Settings.nineKey at once.
        assertFalse(settings.nineKey)
        assertTrue(host.has("q"))
        host.tap("键盘选择")
        host.tap("九宫格拼音")
        assertTrue(settings.nineKey)
        assertTrue(host.has("ABC"))
    }

    @Test
    fun editorActionNewlineSwipeSwitchAndDismiss() {
        var action = -1
        // The editor asks for the send action, so the return key reads 发送, while 换行 still inserts
        // a newline.
        val send = KeyboardHost { it.inputType = InputType.TYPE_CLASS_TEXT; it.imeOptions = EditorInfo.IME_ACTION_SEND }.ready()
        send.edit.setOnEditorActionListener { _, id, _ -> action = id; true }
        send.tap("换行")
        assertEquals("\n", send.text)
        // 发送 reaches the editor's action listener with IME_ACTION_SEND.
        send.tap("发送")
        assertEquals(EditorInfo.IME_ACTION_SEND, action)

        // Set before the second host is built; per the assertion below, its keyboard then shows
        // the input-mode key in place of 123.
        SystemImeShadow.offersSwitch = true
        val plain = KeyboardHost().ready()
        assertFalse("the input-mode key takes 123's place", plain.has("123"))
        plain.tap("换行")
        assertEquals("\n", plain.text)
        // The cursor starts at 4, the end of the four characters.
        plain.edit.setText("你好越南")
        plain.edit.setSelection(4)
        // Swiping left by 150 pixels on the DEF key moves the cursor back instead of typing.
        ComposeUi.swipe(plain.root, "DEF", -150f)
        assertTrue(plain.edit.selectionStart.toString(), plain.edit.selectionStart < 4)
        assertTrue("the swipe types no key", plain.has("更多功能"))
        // 收起键盘 calls requestHideSelf, which the shadow records.
        plain.tap("收起键盘")
        assertTrue(SystemImeShadow.hidden)
    }

    @Test
    fun firstUseDeploysFromTheKeyboard() {
        // The host is built inside whileDeployWaits, so the first-use message shows before the
        // dictionary is ready; once it is ready, 96636 produces 我们.
        val host = whileDeployWaits { KeyboardHost().also { assertTrue(it.has("第一次使用，正在准备词库，大约半分钟…")) } }
        ComposeUi.waitUntil { host.has("词库准备好了") }
        host.type("WXYZ", "MNO", "MNO", "DEF", "MNO")
        host.tap("我们")
        assertEquals("我们", host.text)
    }

    /**
     * Registers a service for the RecognitionService intent, so the keyboard finds a speech
     * recognizer installed.
     */
    private fun addRecognizer() {
        val info = ResolveInfo().apply {
            serviceInfo = ServiceInfo().apply { packageName = "com.example.speech"; name = "Recognizer" }
        }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(RecognitionService.SERVICE_INTERFACE), info)
    }

    /**
     * Wraps one string as a recognition result under the key SpeechRecognizer results use.
     */
    private fun results(text: String) = Bundle().apply {
        putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
    }

    @Test
    fun holdSpaceToDictate() {
        addRecognizer()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val host = KeyboardHost().ready()
        // Holding 空格 for 1000 ms starts dictation; the block runs while the key is held, so
        // partial results show on the keyboard.
        ComposeUi.click(host.root, "空格", holdMillis = 1000) {
            val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
            recognizer.triggerOnPartialResults(results("你好越"))
            ComposeUi.idle()
            assertTrue(host.has("你好越"))
        }
        // The final result arrives after release, goes into the editor, and the toolbar returns.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results("你好越南"))
        ComposeUi.idle()
        assertEquals("你好越南", host.text)
        assertTrue(host.has("更多功能"))
    }

    @Test
    fun dictationNeedsPermissionAndARecognizer() {
        val host = KeyboardHost().ready()
        // No recognizer is registered yet, so the keyboard only shows that voice input is
        // unavailable.
        ComposeUi.click(host.root, "空格", holdMillis = 1000)
        assertTrue(host.has("这台手机没有语音识别服务，用不了语音输入"))

        // With a recognizer but no RECORD_AUDIO grant, the keyboard opens MainActivity with
        // EXTRA_ASK_MIC set to true.
        addRecognizer()
        ComposeUi.click(host.root, "空格", holdMillis = 1000)
        val started = shadowOf(host.ime).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
        assertTrue(started.getBooleanExtra(MainActivity.EXTRA_ASK_MIC, false))
    }

    @Test
    fun moreTilesOpenWhatTheyName() {
        val host = KeyboardHost().ready()
        // Each tile opens its own panel; 返回键盘, or 收起 for 边写边译, leads back to the keys before the
        // next tile is tried.
        host.tap("更多功能")
        host.tap("常用语")
        assertTrue(host.has("返回键盘"))
        assertTrue(host.has("常用语"))
        host.tap("返回键盘")

        host.tap("更多功能")
        host.tap("键盘选择")
        assertTrue(host.has("九宫格拼音"))
        host.tap("返回键盘")

        host.tap("更多功能")
        host.tap("粘贴翻译")
        assertTrue(host.has("剪贴板是空的，先复制对方的消息"))
        host.tap("返回键盘")

        host.tap("更多功能")
        host.tap("边写边译")
        assertTrue(host.has("输入要翻译的内容"))
        host.tap("收起")

        host.tap("更多功能")
        host.tap("语气称呼")
        assertTrue(host.has("对方是"))
    }

    @Test
    fun quickPhrasesInsertAndSpeak() {
        val host = KeyboardHost().ready()
        // The quick phrases open on categories; the 购物 rows show the Chinese line with its
        // homophone hint, and tapping the Vietnamese text inserts it.
        host.tap("常用语")
        assertTrue(host.has("问候"))
        assertTrue(host.has("购物"))
        host.tap("购物")
        assertTrue(host.has("多少钱？ · 包 妞 点"))
        host.tap("Bao nhiêu tiền?")
        assertEquals("Bao nhiêu tiền?", host.text)
        // Index 1 picks the second 朗读 button, which speaks that row's phrase without changing the
        // editor text.
        host.tap("朗读", 1)
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The spoken text and language are checked only after the shadow's init listener reports
        // success.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS) // the speech engine is up
        assertEquals("Đắt quá", tts.lastSpokenText)
        assertEquals("vi", tts.currentLanguage.language)
        assertEquals("Bao nhiêu tiền?", host.text)
    }
}
