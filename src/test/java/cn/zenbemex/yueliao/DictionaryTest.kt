package cn.zenbemex.yueliao

import android.content.Intent
import android.view.View
import androidx.lifecycle.lifecycleScope
import cn.zenbemex.yueliao.ComposeUi.has
import cn.zenbemex.yueliao.ime.KeyboardState
import cn.zenbemex.yueliao.rime.RimeRuntime
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * Runs [block] while a deploy on another thread waits: the test runs on the main thread, and holding
 * RimeRuntime's lock stalls any other thread, while the main thread itself could still take it.
 */
fun <T> whileDeployWaits(block: () -> T): T =
    synchronized(RimeRuntime::class.java.getDeclaredField("lock").apply { isAccessible = true }.get(RimeRuntime)!!, block)

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class DictionaryTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun pauseFrames() = ComposeUi.pauseFrames()
    private val rime = File(app.filesDir, "rime")

    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    private fun View.waitFor(text: String) = ComposeUi.waitUntil { has(this, text) }

    @Test
    fun firstLaunchDeploysThenRedeployKeepsTyping() {
        val home = whileDeployWaits {
            launch().also {
                ComposeUi.idle()
                assertTrue(ComposeUi.texts(it.window.decorView).toString(), has(it.window.decorView, "正在准备词库，第一次大约半分钟…"))
            }
        }
        val root = home.window.decorView
        root.waitFor("✓ 词库已就绪")
        assertTrue(File(rime, "user/build/yueliao.table.bin").exists())

        val kb = KeyboardState(home, scope = home.lifecycleScope)
        kb.reloadEngineIfNeeded()
        kb.useNineKey(false)
        File(rime, "shared/default.yaml").delete()
        ComposeUi.click(root, "重新生成")
        root.waitFor("✓ 词库已就绪")
        ComposeUi.waitUntil { RimeRuntime.status == RimeRuntime.Status.DEPLOYED }
        assertTrue("the data is copied again", File(rime, "shared/default.yaml").exists())
        "nihao".forEach(kb::tapLetter)
        assertTrue(kb.candidates.toString(), "你好" in kb.candidates)
    }
}

/** A fresh install whose deploy fails (its own process: Rime and RimeRuntime start anew). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class DeployFailureTest {
    @Test
    fun failedDeploySaysWhyAndRetries() {
        ComposeUi.pauseFrames()
        val app = RuntimeEnvironment.getApplication()
        val rime = File(app.filesDir, "rime")
        rime.writeText("") // a file where the folder goes: the data cannot be copied
        val root = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        ComposeUi.waitUntil { has(root, "词库准备失败：") }
        assertTrue(ComposeUi.texts(root).any { it.startsWith("词库准备失败：") && it.length > "词库准备失败：".length })
        rime.delete()
        ComposeUi.click(root, "重试")
        ComposeUi.waitUntil { has(root, "✓ 词库已就绪") }
    }
}

