/*
 * Shows the app's setup screen: whether the keyboard is enabled and set as the system input
 * method, whether the microphone is allowed, the Rime dictionary status, and editable translation
 * settings stored in Settings. MainActivity bumps a refresh counter on every permission result and
 * every resume, and passes it to HomeScreen as key. That makes HomeScreen recompose and re-read
 * system state, and its LaunchedEffect turns each key change into a bump of the local version
 * counter. On create, the activity deploys Rime on the IO dispatcher if it is not ready, then can
 * drive a KeyboardState from an intent extra and log what it produces.
 */
package cn.zenbemex.yueliao

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.inputmethod.InputMethodManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.lifecycleScope
import cn.zenbemex.yueliao.core.Gender
import cn.zenbemex.yueliao.core.NineKey
import cn.zenbemex.yueliao.core.Region
import cn.zenbemex.yueliao.core.RelationGroup
import cn.zenbemex.yueliao.core.Settings
import cn.zenbemex.yueliao.core.Tone
import cn.zenbemex.yueliao.ime.KeyboardState
import cn.zenbemex.yueliao.rime.RimeRuntime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {

    /**
     * Created in onCreate, so it must not be read before that; HomeScreen writes user choices
     * straight into it.
     */
    private lateinit var settings: Settings
    /**
     * Registered in onCreate, before the activity is started, as the activity result API requires;
     * its callback ignores the result and only bumps refresh so the mic section re-checks the
     * permission.
     */
    private lateinit var askMic: ActivityResultLauncher<String>

    /**
     * Only changes matter: HomeScreen gets this as key, so each increment makes it re-read
     * state such as mic permission.
     */
    private var refresh by mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content is drawn behind the system bars; HomeScreen's safeDrawingPadding keeps it clear
        // of them.
        enableEdgeToEdge()
        settings = Settings(this)
        askMic = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            refresh++
        }

        setContent {
            // The theme follows the system dark mode, using the default Material 3 color schemes.
            val dark = isSystemInDarkTheme()
            val scheme = if (dark) darkColorScheme() else lightColorScheme()
            MaterialTheme(colorScheme = scheme) {
                HomeScreen(
                    settings = settings,
                    key = refresh,
                    onRequestMic = { askMic.launch(Manifest.permission.RECORD_AUDIO) },
                )
            }
        }

        // A boolean extra lets another component open this screen and ask for the microphone at
        // once; it is checked only in onCreate.
        if (intent.getBooleanExtra(EXTRA_ASK_MIC, false)) {
            askMic.launch(Manifest.permission.RECORD_AUDIO)
        }

        // lifecycleScope cancels this when the activity is destroyed; deploy runs on IO so the
        // main thread is not blocked.
        lifecycleScope.launch {
            if (!RimeRuntime.isReady(this@MainActivity)) {
                withContext(Dispatchers.IO) { RimeRuntime.deploy(this@MainActivity) }
            }
            // isReady is checked again so the comparison runs only when the engine was ready
            // before or deploy made it ready.
            if (RimeRuntime.isReady(this@MainActivity)) intent.getStringExtra(EXTRA_COMPARE)?.let { runCompare(it) }
        }
    }

    override fun onResume() {
        super.onResume()
        // Coming back from system settings or the input method picker recomposes HomeScreen, so
        // the enabled and default checks are read again.
        refresh++
    }

    /**
     * Uses its own KeyboardState in nine-key mode: each token's letters become digits through
     * NineKey.digits, which are tapped one by one. It then logs one tab-separated line with the
     * token, the preedit, up to 5 candidates and up to 4 pinyin choices, calls retype, and finally
     * closes the instance.
     */
    private fun runCompare(token: String) {
        val kb = KeyboardState(this, scope = lifecycleScope)
        kb.reloadEngineIfNeeded()
        kb.useNineKey(true)
        // Splitting on single spaces and dropping blank pieces means "ni  hao" yields "ni" and
        // "hao"; an empty extra logs only the end marker.
        for (raw in token.split(' ').filter { it.isNotBlank() }) {
            for (c in NineKey.digits(raw)) kb.tapDigit(c)
            Log.i("YueliaoCompare", listOf(
                "[对照]\t$raw",
                kb.displayPreedit,
                kb.candidates.take(5).joinToString("|"),
                kb.pinyinChoices.take(4).joinToString("|"),
            ).joinToString("\t"))
            kb.retype()
        }
        Log.i("YueliaoCompare", "[对照结束]")
        kb.close()
    }

    companion object {
        const val EXTRA_ASK_MIC = "askMic"
        /** Pinyin tokens, separated by spaces, for [runCompare] to log. */
        const val EXTRA_COMPARE = "compare"
    }
}

@Composable
fun HomeScreen(settings: Settings, key: Int, onRequestMic: () -> Unit) {
    val context = LocalContext.current
    val imm = context.getSystemService(InputMethodManager::class.java)!!
    // Enabled means any enabled input method belongs to this app's package.
    val enabled = imm.enabledInputMethodList.any { it.packageName == context.packageName }
    val chosen = android.provider.Settings.Secure.getString(
        context.contentResolver, android.provider.Settings.Secure.DEFAULT_INPUT_METHOD,
    )
    // The setting holds a component id beginning with the package name, so a prefix match is used;
    // an unset value (null) counts as not chosen.
    val isDefault = chosen?.startsWith(context.packageName) == true

    // 每次改设置都加一，让读到它的地方重新组合
    var version by remember { mutableIntStateOf(0) }
    // Text for the try-it field; it is plain remember state, so it is not kept across activity
    // recreation.
    var trial by remember { mutableStateOf("") }
    // Deploy jobs started from the buttons below run in this scope and end if HomeScreen leaves
    // the composition.
    val scope = rememberCoroutineScope()

    Column(
        Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text("越聊输入法", fontSize = 28.sp, fontWeight = FontWeight.Bold)

        Section("试一试") {
            OutlinedTextField(
                trial, { trial = it }, Modifier.fillMaxWidth(),
                placeholder = { Text("在这里试试中文打字、切换拼音和越南语") },
                minLines = 3,
            )
        }

        Section("启用键盘") {
            Step(1, "在系统设置里打开「越聊」", enabled)
            Step(2, "把当前输入法切换成「越聊」", isDefault)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton({ context.startActivity(Intent(android.provider.Settings.ACTION_INPUT_METHOD_SETTINGS)) }) {
                    Text("打开设置")
                }
                // The picker is disabled until the keyboard is enabled, because only enabled input
                // methods can be chosen there.
                Button({ imm.showInputMethodPicker() }, enabled = enabled) { Text("切换输入法") }
            }
            Text(
                "你输入的文字只在使用翻译功能时发送到翻译服务器，不会被保存。",
                color = Color.Gray, fontSize = 12.sp,
            )
        }

        Section("语音输入") {
            Text("打字时按住空格键说话，松开就结束。光标在聊天框里，字写进聊天框；光标在边写边译框里，字进框里并马上翻译。")
            // Checked on each recomposition, which the askMic callback triggers by bumping
            // refresh.
            val granted = context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
                android.content.pm.PackageManager.PERMISSION_GRANTED
            if (granted) Text("✓ 已允许使用话筒", color = Color(0xFF2E7D32))
            else Button(onRequestMic) { Text("允许使用话筒") }
        }

        Section("拼音词库") {
            when (RimeRuntime.status) {
                // NOT_DEPLOYED is shown like DEPLOYING because onCreate starts a deploy whenever
                // the engine is not ready.
                RimeRuntime.Status.DEPLOYING, RimeRuntime.Status.NOT_DEPLOYED -> Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.padding(end = 8.dp))
                    Text("正在准备词库，第一次大约半分钟…")
                }
                RimeRuntime.Status.DEPLOYED -> Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("✓ 词库已就绪", Modifier.weight(1f), color = Color(0xFF2E7D32))
                    OutlinedButton({ scope.launch { deployRimeInBackgroundAgain(context) } }) { Text("重新生成") }
                }
                RimeRuntime.Status.FAILED -> Column {
                    // A null failure message shows only the prefix.
                    Text("词库准备失败：${RimeRuntime.failure ?: ""}", color = Color.Red)
                    Button({ scope.launch { deployRimeInBackground(context) } }) { Text("重试") }
                }
            }
        }

        Section("边写边译") {
            version  // 读一下，保证改了之后界面会跟着动
            Text(
                "越南语的「你」「我」要看双方的性别和年龄。设好后，你说的中文会用对的称呼翻成越南语，" +
                    "对方发来的 anh、em 也会正确译成「你」「我」。聊天时在键盘翻译卡片里也能随时换。",
                color = Color.Gray, fontSize = 12.sp,
            )

            Label("默认语气")
            // Chips keep Tone.entries order, so the clicked index maps straight back; each write
            // is followed by version++ so the chips redraw with the new selection.
            Chips(Tone.entries.map { it.label to (settings.tone == it) }) {
                settings.tone = Tone.entries[it]; version++
            }
            Label("我是")
            // Index 0 is the unset option, so index i maps to Gender.entries[i - 1]; tapping index
            // 2 picks the second gender.
            Chips(listOf("不设置" to (settings.gender == null)) +
                Gender.entries.map { it.label to (settings.gender == it) }) {
                settings.gender = if (it == 0) null else Gender.entries[it - 1]; version++
            }
            Label("对方是")
            // Clearing has its own chip row; the group rows below index only into their own
            // group's relations list.
            Chips(listOf("不设置" to (settings.relation == null))) {
                settings.relation = null; version++
            }
            for (group in RelationGroup.entries) {
                Text(group.label, color = Color.Gray, fontSize = 12.sp)
                // Each label shows the pronoun used for the other person and, when present, the
                // one for me, both computed from the current gender, region and tone, so they
                // change after those chips are tapped.
                Chips(group.relations.map { r ->
                    val a = r.address(settings.gender, settings.region, settings.tone)
                    "${r.label}（${a.other.raw}${a.me?.let { "，我 ${it.raw}" } ?: ""}）" to
                        (settings.relation == r)
                }) {
                    settings.relation = group.relations[it]; version++
                }
            }
            Label("对方口音")
            // Same offset as the gender row: index 0 clears the region.
            Chips(listOf("不确定" to (settings.region == null)) +
                Region.entries.map { "越南${it.label}" to (settings.region == it) }) {
                settings.region = if (it == 0) null else Region.entries[it - 1]; version++
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("显示越南语译文的中文谐音", Modifier.weight(1f))
                Switch(settings.showRomanization, { settings.showRomanization = it; version++ })
            }
        }
    }
    // key 变了就刷新一次设置显示
    LaunchedEffect(key) { version++ }
}

/**
 * Draws a gray title above a full-width card whose content is stacked with 10dp gaps.
 */
@Composable
private fun Section(title: String, content: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, fontWeight = FontWeight.Medium, color = Color.Gray, fontSize = 13.sp)
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                content()
            }
        }
    }
}

/**
 * The callback gets the position in items, and callers undo their own offsets; the selected look
 * comes only from each pair's flag, so any number of chips can appear selected.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Chips(items: List<Pair<String, Boolean>>, onClick: (Int) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        for ((i, item) in items.withIndex()) {
            FilterChip(
                selected = item.second,
                onClick = { onClick(i) },
                label = { Text(item.first, fontSize = 13.sp) },
            )
        }
    }
}

@Composable
private fun Label(text: String) {
    Text(text, fontWeight = FontWeight.Medium)
}

/**
 * When done, the step number becomes a green check mark and a completion note is appended to the
 * text.
 */
@Composable
private fun Step(n: Int, text: String, done: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(if (done) "✓" else "$n", Modifier.padding(end = 10.dp),
            color = if (done) Color(0xFF2E7D32) else MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold)
        Text(text + if (done) "（已完成）" else "")
    }
}
