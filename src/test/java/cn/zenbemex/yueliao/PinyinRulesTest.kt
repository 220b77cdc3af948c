/*
 * Checks the pinyin engine's rules through KeyboardState directly, with no keyboard window: start
 * deploys the dictionary into a bare activity, builds a KeyboardState on that activity's
 * lifecycleScope, sends its output to Editor, and loads the engine. The tests tap letters or
 * digits and check the preedit, the candidates, and what Editor received. The last test instead
 * starts MainActivity with the compare extra and parses the tab-separated lines it logs.
 */
package cn.zenbemex.yueliao

import android.app.Activity
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import cn.zenbemex.yueliao.ime.KeyboardOutput
import cn.zenbemex.yueliao.ime.KeyboardState
import cn.zenbemex.yueliao.ime.ReturnType
import cn.zenbemex.yueliao.rime.RimeRuntime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import android.content.Intent
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The engine's rules through a KeyboardState made as MainActivity.runCompare makes it. */
@RunWith(RobolectricTestRunner::class)
class PinyinRulesTest {
    /** What reached the editor. */
    private class Editor : KeyboardOutput {
        /**
         * The text always ends at the cursor, since moveCursor does nothing, so textBeforeCursor
         * is the whole text.
         */
        val text = StringBuilder()
        override fun insertText(text: String) { this.text.append(text) }
        /**
         * Deleting from empty text does nothing, and deleteBefore never goes below length zero.
         */
        override fun deleteBackward() { if (text.isNotEmpty()) text.setLength(text.length - 1) }
        override fun deleteBefore(count: Int) { text.setLength(maxOf(0, text.length - count)) }
        override fun moveCursor(offset: Int) {}
        override fun performReturn() { text.append('\n') }
        override fun dismissKeyboard() {}
        override val needsInputModeSwitchKey = false
        override fun advanceToNextInputMode() {}
        override val returnType = ReturnType.DEFAULT
        override val hasText get() = text.isNotEmpty()
        override val textBeforeCursor get() = text.toString()
    }

    private val editor = Editor()
    private lateinit var kb: KeyboardState

    @Before
    fun start() {
        ComposeUi.pauseFrames()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // The dictionary is deployed before the state is built and its engine is loaded.
        RimeRuntime.deploy(activity)
        kb = KeyboardState(activity, scope = activity.lifecycleScope)
        kb.output = editor
        kb.reloadEngineIfNeeded()
    }

    @Test
    fun fullKeyLettersCommitSelectReturnBackspaceAndPage() {
        kb.useNineKey(false)
        "nihao".forEach(kb::tapLetter)
        assertEquals("ni hao", kb.preedit)
        // The candidate is chosen by where 你好 sits in the list; committing it also clears the
        // preedit.
        kb.selectCandidate(kb.candidates.indexOf("你好"))
        assertEquals("你好", editor.text.toString())
        assertEquals("", kb.preedit)

        "nih".forEach(kb::tapLetter)
        kb.tapBackspace()
        assertEquals("ni", kb.preedit)
        // Return commits the raw preedit "ni" as letters, giving "你好ni".
        kb.tapReturn()
        assertEquals("你好ni", editor.text.toString())

        "shi".forEach(kb::tapLetter)
        val first = kb.candidates
        // Paging for "shi" must give a different, non-empty candidate list.
        kb.pageCandidates()
        assertNotEquals(first, kb.candidates)
        assertTrue(kb.candidates.isNotEmpty())
    }

    @Test
    fun nineKeyDigitsSyllablesAndSentenceFallback() {
        kb.useNineKey(true)
        "64426".forEach(kb::tapDigit)
        assertEquals("你好", kb.candidates.first())
        assertEquals("ni hao", kb.displayPreedit)
        assertEquals(listOf("mi", "ni"), kb.pinyinChoices.take(2))
        // Pinning "ni" turns the engine input into "ni'426": the chosen syllable spelled out and
        // the rest still as digits.
        kb.chooseSyllable("ni")
        assertEquals("ni'426", kb.engineInput)
        assertEquals("你好", kb.candidates.first())
        // retype clears the composition between words.
        kb.retype()

        "96636".forEach(kb::tapDigit)
        assertTrue("我们" in kb.candidates)
        kb.retype()

        // t9_pinyin offers only off-habit whole readings (太多 typed 8-3-8-6); t9_full's sentence goes first.
        "8386".forEach(kb::tapDigit)
        assertEquals("特同", kb.candidates.first())
        assertEquals("太多", kb.candidates[1])
        // Index 0 is the sentence reading 特同, so it is what reaches the editor.
        kb.selectCandidate(0)
        assertEquals("特同", editor.text.toString())
        assertEquals("", kb.preedit)
    }

    @Test
    fun compareExtraLogsEachToken() {
        // Clears earlier logs so that only this run's lines are counted.
        ShadowLog.clear()
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        // "nihao  women" has two spaces, yet exactly three lines are expected: one per word plus
        // the end marker. Fields are the tag, the typed token, the preedit, the candidates and the
        // pinyin choices, the last two joined by "|".
        Robolectric.buildActivity(MainActivity::class.java, intent.putExtra(MainActivity.EXTRA_COMPARE, "nihao  women")).setup()
        ComposeUi.waitUntil { ShadowLog.getLogsForTag("YueliaoCompare").any { it.msg == "[对照结束]" } }
        val lines = ShadowLog.getLogsForTag("YueliaoCompare").map { it.msg }
        assertEquals(3, lines.size)
        val first = lines[0].split("\t")
        assertEquals(listOf("[对照]", "nihao", "ni hao"), first.take(3))
        assertEquals("你好", first[3].split("|").first())
        assertEquals(listOf("mi", "ni"), first[4].split("|").take(2))
        assertTrue(lines[1], lines[1].startsWith("[对照]\twomen\two men\t我们"))
    }
}
