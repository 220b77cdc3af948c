package cn.zenbemex.yueliao

import android.Manifest
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import cn.zenbemex.yueliao.core.NineKey
import cn.zenbemex.yueliao.core.Settings
import cn.zenbemex.yueliao.ime.KeyboardState
import cn.zenbemex.yueliao.rime.RimeRuntime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {

    private lateinit var settings: Settings
    private lateinit var askMic: ActivityResultLauncher<String>

    /**
     * Only changes matter: HomeScreen gets this as refreshKey, so each increment makes it re-read
     * state such as mic permission.
     */
    private var refresh by mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        settings = Settings(this)
        // Launchers must be registered before the activity starts; the result only triggers a
        // refresh.
        askMic = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            refresh++
        }

        setContent {
            val dark = isSystemInDarkTheme()
            val scheme = if (dark) darkColorScheme() else lightColorScheme()
            MaterialTheme(colorScheme = scheme) {
                HomeScreen(
                    settings = settings,
                    refreshKey = refresh,
                    onRequestMic = { askMic.launch(Manifest.permission.RECORD_AUDIO) },
                )
            }
        }

        // Opening with EXTRA_ASK_MIC true prompts for the microphone at once.
        if (intent.getBooleanExtra(EXTRA_ASK_MIC, false)) {
            askMic.launch(Manifest.permission.RECORD_AUDIO)
        }

        // Deploys off the main thread, and only when RimeRuntime is not already ready.
        lifecycleScope.launch {
            if (!RimeRuntime.isReady(this@MainActivity)) {
                withContext(Dispatchers.IO) { RimeRuntime.deploy(this@MainActivity) }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        refresh++
    }

    private fun runCompare(token: String) {
        val kb = KeyboardState(this, scope = lifecycleScope)
        kb.reloadEngineIfNeeded()
        kb.useNineKey(true)
        // Runs of spaces yield blank pieces, which are skipped. Each log line holds token,
        // preedit, top 5 candidates and top 4 pinyin choices, tab-separated.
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
    }
}
