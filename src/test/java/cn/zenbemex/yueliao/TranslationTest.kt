/*
 * Tests the translation features against a backend process launched from a Python script for each
 * test instance: Backend starts it and reads its URL from its first output line, start points
 * Settings.backendURL there, and stop closes every keyboard and ends the process. The UI tests go
 * through the 边写边译, 粘贴 and address panels and wait for the editor text or a label, because replies
 * arrive asynchronously. The last test calls TranslationClient directly to check how the device
 * token is kept and renewed and how a server error becomes a message.
 */
package cn.zenbemex.yueliao

import android.content.ClipData
import android.content.ClipboardManager
import android.speech.tts.TextToSpeech
import android.text.InputType
import android.view.inputmethod.EditorInfo
import cn.zenbemex.yueliao.core.Direction
import cn.zenbemex.yueliao.core.Relation
import cn.zenbemex.yueliao.core.Settings
import cn.zenbemex.yueliao.core.TranslateRequest
import cn.zenbemex.yueliao.core.TranslationClient
import cn.zenbemex.yueliao.core.TranslationError
import cn.zenbemex.yueliao.core.TranslationEvent
import cn.zenbemex.yueliao.core.TranslationSession
import java.io.File
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** The stand-in translation backend (stubs/), started on this machine for one test. */
class Backend : AutoCloseable {
    /**
     * The script path is resolved against the yueliao.root property, defaulting to the parent
     * directory.
     */
    private val script = File(System.getProperty("yueliao.root", ".."), "stubs/translation_backend.py")
    /**
     * Error output is merged into standard output, so the first line read below may come from
     * either stream.
     */
    private val process = ProcessBuilder("python3", script.path, "0").redirectErrorStream(true).start()
    /**
     * readLine blocks until the process prints its first line; the URL is whatever follows
     * "listening on ". If the process ends first, readLine returns null and the constructor
     * throws.
     */
    val url: String = process.inputStream.bufferedReader().readLine().substringAfter("listening on ").trim()

    override fun close() {
        process.destroy()
    }
}

@RunWith(RobolectricTestRunner::class)
class TranslationTest {
    private val app = RuntimeEnvironment.getApplication()
    private val settings = Settings(app)
    /**
     * JUnit makes a new test instance per method, so each test gets its own backend process.
     */
    private val backend = Backend()

    @Before
    fun start() {
        ComposeUi.pauseFrames()
        // Set before any keyboard is built, so every request in the test goes to this process.
        settings.backendURL = backend.url
    }

    @After
    fun stop() {
        KeyboardHost.closeAll()
        backend.close()
    }

    private fun keyboard(configure: (android.widget.EditText) -> Unit = {}) = KeyboardHost(configure).ready()

    /**
     * waitFor waits for a label on the keyboard, while waitForText waits for the editor's whole
     * text to match.
     */
    private fun KeyboardHost.waitFor(text: String) = ComposeUi.waitUntil { has(text) }

    private fun KeyboardHost.waitForText(text: String) = ComposeUi.waitUntil { this.text == text }

    @Test
    fun translateAsYouWrite() {
        val host = keyboard()
        host.tap("边写边译")
        // In 边写边译 the committed 你好 goes into the translation panel, not the editor, which stays
        // empty.
        host.type("MNO", "GHI", "GHI", "ABC", "MNO", "你好")
        assertTrue(host.has("你好"))
        assertEquals("", host.text)
        // 翻译 puts the translation into the editor, and a homophone line appears on the panel.
        host.tap("翻译")
        host.waitForText("Chào bạn")
        host.waitFor("谐音：早 班")

        host.tap("朗读译文")
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS) // the speech engine is up
        assertEquals("Chào bạn", tts.lastSpokenText)
        assertEquals("vi", tts.currentLanguage.language)

        // Appending 我们 and translating again replaces the editor's whole text with the new
        // translation.
        host.type("WXYZ", "MNO", "MNO", "DEF", "MNO", "我们", "翻译")
        host.waitForText("Chào bạn chúng ta")
        // Four deletions empty the four-character source; the editor is cleared too and the
        // placeholder returns.
        repeat(4) { host.tap("删除") }
        assertTrue(host.has("输入要翻译的内容"))
        assertEquals("", host.text)
    }

    @Test
    fun returnTranslatesFirstThenSends() {
        var action = -1
        val host = keyboard { it.inputType = InputType.TYPE_CLASS_TEXT; it.imeOptions = EditorInfo.IME_ACTION_SEND }
        host.edit.setOnEditorActionListener { _, id, _ -> action = id; true }
        host.tap("边写边译")
        // 发送 before any translation starts one and shows a hint instead of firing the action;
        // action stays -1 until 发送 is tapped again.
        host.type("MNO", "GHI", "GHI", "ABC", "MNO", "你好", "发送")
        assertTrue(host.has("正在翻译，译好后再按一次"))
        host.waitForText("Chào bạn")
        assertEquals(-1, action)
        host.tap("发送")
        assertEquals(EditorInfo.IME_ACTION_SEND, action)
        assertTrue(host.has("输入要翻译的内容"))
    }

    @Test
    fun unreachableBackendShowsRetry() {
        val url = backend.url
        // The process is ended before the host is built, and the short sleep lets it go, so the
        // first request fails.
        backend.close()
        Thread.sleep(200)
        val host = keyboard()
        host.tap("边写边译")
        host.type("MNO", "GHI", "GHI", "ABC", "MNO", "你好", "翻译")
        host.waitFor("连不上翻译服务，点这里重试")
        Backend().use { again ->
            settings.backendURL = again.url
            assertNotEquals(url, "")
            host.tap("连不上翻译服务，点这里重试")
            host.waitForText("Chào bạn")
        }
    }

    @Test
    fun targetAndAddressOptionsChangeTheRequest() {
        val host = keyboard()
        host.tap("边写边译")
        // The keys spell 9-4-3-9-4-3 for "xiexie".
        host.type("WXYZ", "GHI", "DEF", "WXYZ", "GHI", "DEF", "谢谢", "翻译")
        host.waitForText("Cảm ơn bạn")

        // The direction button switches to Chinese-English and relabels itself, and the text is
        // translated again.
        host.tap("中越互译")
        host.waitForText("Thank you")
        assertTrue(host.has("中英互译"))
        host.tap("中英互译")
        host.waitForText("Cảm ơn bạn")

        host.tap("· 设置称呼")
        assertTrue(host.has("不设置时，翻译会按语境自己选称呼"))
        // Traced: 弟弟妹妹 makes the address em, 男 makes the self-address anh, 正式 adds ạ, and 南方 turns
        // Cảm into Cám. The relation is saved in settings.
        host.tap("朋友")
        host.tap("弟弟妹妹")
        host.waitForText("Cảm ơn em")
        assertTrue(host.has("越南语里：对方叫 em，你的自称要先选「我是男 / 女」"))
        host.tap("男")
        assertTrue(host.has("越南语里：对方叫 em，你自称 anh"))
        host.tap("正式")
        host.waitForText("Cảm ơn em ạ")
        host.tap("南方")
        host.waitForText("Cám ơn em ạ")
        assertEquals(Relation.YOUNGER, settings.relation)
    }

    @Test
    fun pasteTranslatesAndSuggestsTheAddress() {
        val host = keyboard()
        val clipboard = app.getSystemService(ClipboardManager::class.java)!!
        // The pasted Vietnamese is translated into Chinese on the panel, and 复制 copies the
        // translation; the editor is never touched.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "Anh nhớ em"))
        host.tap("粘贴")
        host.waitFor("我想念你")
        assertTrue(host.has("Anh nhớ em"))
        host.tap("复制")
        assertEquals("我想念你", clipboard.primaryClip!!.getItemAt(0).text.toString())
        // From the pasted text the panel suggests a relation; tapping the suggestion saves
        // OLDER_BROTHER.
        host.waitFor("对方像是哥哥，点此设为称呼")
        host.tap("对方像是哥哥，点此设为称呼")
        assertEquals(Relation.OLDER_BROTHER, settings.relation)
        assertEquals("", host.text)
    }

    @Test
    fun clientTokenRulesAndServerMessages() = runBlocking {
        val client = TranslationClient(settings)
        val request = TranslateRequest.make("你好", Direction.ZH_TO_VI)
        val events = client.translate(request).toList()
        assertEquals("Chào bạn", (events.last() as TranslationEvent.Done).result.translation)
        val token = settings.deviceToken!!
        client.translate(request).toList()
        assertEquals("the token is reused", token, settings.deviceToken)

        settings.deviceToken = "expired"
        assertEquals("Chào bạn", (client.translate(request).toList().last() as TranslationEvent.Done).result.translation)
        assertNotEquals("expired", settings.deviceToken)

        val blank = TranslateRequest(" ", Direction.ZH_TO_VI, null, null, null, null, null)
        val error = runCatching { client.translate(blank).toList() }.exceptionOrNull()
        assertTrue(error.toString(), error is TranslationError.Server)
        assertEquals("没有要翻译的文字", TranslationSession.message(error as Exception))
    }
}
