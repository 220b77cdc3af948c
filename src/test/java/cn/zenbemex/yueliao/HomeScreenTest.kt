package cn.zenbemex.yueliao

import android.Manifest
import android.content.Intent
import android.view.View
import android.view.inputmethod.InputMethodInfo
import android.view.inputmethod.InputMethodManager
import cn.zenbemex.yueliao.ComposeUi.click
import cn.zenbemex.yueliao.ComposeUi.has
import cn.zenbemex.yueliao.core.Gender
import cn.zenbemex.yueliao.core.Region
import cn.zenbemex.yueliao.core.Relation
import cn.zenbemex.yueliao.core.Settings
import cn.zenbemex.yueliao.core.Tone
import cn.zenbemex.yueliao.rime.RimeRuntime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowInputMethodManager

/** Robolectric's input-method manager draws no picker; this one notes that it was asked for. */
@Implements(InputMethodManager::class)
class PickerShadow : ShadowInputMethodManager() {
    @Implementation
    fun showInputMethodPicker() {
        shown = true
    }

    companion object {
        var shown = false
    }
}

@RunWith(RobolectricTestRunner::class)
// Tall enough that the whole home screen shows without scrolling.
@Config(shadows = [PickerShadow::class], qualifiers = "w400dp-h2400dp")
class HomeScreenTest {
    private val app = RuntimeEnvironment.getApplication()

    private val launched = mutableListOf<ActivityController<MainActivity>>()

    @Before
    fun pauseFrames() = ComposeUi.pauseFrames()

    /** Ends the test's screens, so that no deploy spinner is left waiting for a frame (as KeyboardHost.closeAll). */
    @After
    fun end() {
        // The deploy that each screen starts finishes here: one that ends between tests changes the
        // status while no looper runs, and the next test's screen may then get no frames.
        ComposeUi.waitUntil { RimeRuntime.isReady(app) && RimeRuntime.status == RimeRuntime.Status.DEPLOYED }
        launched.forEach { it.pause().stop().destroy() }
        ComposeUi.idleFor(1000)
    }

    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)): ActivityController<MainActivity> {
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        launched += controller
        ComposeUi.idle()
        return controller
    }

    private val ActivityController<MainActivity>.root: View get() = get().window.decorView

    @Test
    fun setupStepsFollowTheInputMethodSettings() {
        val home = launch()
        assertTrue(has(home.root, "在系统设置里打开「越聊」"))
        assertFalse(has(home.root, "（已完成）"))
        click(home.root, "打开设置")
        assertEquals(android.provider.Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(home.get()).nextStartedActivity.action)
        click(home.root, "切换输入法")
        assertFalse("the picker waits for step 1", PickerShadow.shown)

        val imm = app.getSystemService(InputMethodManager::class.java)
        Shadow.extract<ShadowInputMethodManager>(imm).setEnabledInputMethodInfoList(
            listOf(InputMethodInfo(app.packageName, "cn.zenbemex.yueliao.ime.YueLiaoIme", "越聊", null)),
        )
        android.provider.Settings.Secure.putString(
            app.contentResolver, android.provider.Settings.Secure.DEFAULT_INPUT_METHOD,
            "${app.packageName}/.ime.YueLiaoIme",
        )
        home.pause().resume()
        ComposeUi.idle()
        assertTrue(has(home.root, "在系统设置里打开「越聊」（已完成）"))
        assertTrue(has(home.root, "把当前输入法切换成「越聊」（已完成）"))
        click(home.root, "切换输入法")
        assertTrue(PickerShadow.shown)
    }

    @Test
    fun trialFieldShowsTypedText() {
        val home = launch()
        ComposeUi.typeInto(home.root, "你好 xin chào")
        assertTrue(has(home.root, "你好 xin chào"))
    }

    @Test
    fun microphoneIsAskedForAndThenShownAsAllowed() {
        val home = launch()
        click(home.root, "允许使用话筒")
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(home.get()).lastRequestedPermission.requestedPermissions.single())

        val asked = launch(Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_ASK_MIC, true))
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(asked.get()).lastRequestedPermission.requestedPermissions.single())

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val granted = launch()
        assertTrue(has(granted.root, "✓ 已允许使用话筒"))
    }

    @Test
    fun translationChoicesAreSavedAndRelabelTheRelations() {
        val home = launch()
        val settings = Settings(app)
        assertTrue(has(home.root, "弟弟妹妹（em）"))
        assertTrue(has(home.root, "男客户（anh，我 em）"))
        assertTrue(has(home.root, "爸爸（bố，我 con）"))

        click(home.root, Tone.FORMAL.label)
        click(home.root, Gender.MALE.label)
        click(home.root, "越南${Region.SOUTH.label}")
        assertTrue(has(home.root, "男客户（anh，我 tôi）"))
        assertTrue(has(home.root, "弟弟妹妹（em，我 anh）"))
        click(home.root, "爸爸（ba，我 con）")
        ComposeUi.clickSwitch(home.root)

        assertEquals(Tone.FORMAL, settings.tone)
        assertEquals(Gender.MALE, settings.gender)
        assertEquals(Region.SOUTH, settings.region)
        assertEquals(Relation.FATHER, settings.relation)
        assertFalse(settings.showRomanization)
    }
}
