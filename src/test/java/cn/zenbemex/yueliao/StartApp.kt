package cn.zenbemex.yueliao

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import java.io.File
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Starts the app under Robolectric as Android would and writes what it shows to target/:
 * home-screen.png (MainActivity), keyboard.png (the keyboard on an editor) and keyboard-typing.png
 * (the same keyboard after 64426).
 * Run by the README's start command, not by the test suite.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1800dp-xhdpi")
class StartApp {
    @Before
    fun pauseFrames() = ComposeUi.pauseFrames()

    @After
    fun end() = KeyboardHost.closeAll()

    private fun save(view: View, name: String) {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File(System.getProperty("yueliao.outputDir", "target"), name)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("wrote ${file.absolutePath}")
    }

    @Test
    fun homeScreen() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ComposeUi.waitUntil { ComposeUi.has(activity.window.decorView, "✓ 词库已就绪") }
        save(activity.window.decorView, "home-screen.png")
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp-xhdpi")
    fun keyboard() {
        val host = KeyboardHost().ready()
        ComposeUi.idleFor(1000)
        save(host.root, "keyboard.png")
        host.type("MNO", "GHI", "GHI", "ABC", "MNO")
        ComposeUi.idleFor(5000)
        save(host.root, "keyboard-typing.png")
    }
}
