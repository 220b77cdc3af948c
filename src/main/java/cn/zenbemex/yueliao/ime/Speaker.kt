package cn.zenbemex.yueliao.ime

import android.content.Context
import android.speech.tts.TextToSpeech
import java.util.Locale

/** Reads text aloud with Android's [TextToSpeech]; the keyboard service hands it [context]. */
object Speaker {
    var context: Context? = null
        set(value) {
            // A new context (the service was created again) gets its own engine.
            field = value
            tts?.shutdown()
            tts = null
            ready = false
        }

    private var tts: TextToSpeech? = null
    private var ready = false

    /** What was asked for before the engine finished starting. */
    private var pending: Pair<String, String>? = null

    fun speak(text: String, language: String = "vi") {
        if (ready) return say(text, language)
        pending = text to language
        if (tts == null) {
            val c = context ?: return
            tts = TextToSpeech(c.applicationContext) { status ->
                ready = status == TextToSpeech.SUCCESS
                if (!ready) tts = null
                pending?.takeIf { ready }?.let { (t, l) -> say(t, l) }
                pending = null
            }
        }
    }

    private fun say(text: String, language: String) {
        val engine = tts ?: return
        engine.language = Locale.forLanguageTag(language)
        engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, "yueliao")
    }
}
