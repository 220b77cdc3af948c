package cn.zenbemex.yueliao

import cn.zenbemex.yueliao.core.Address
import cn.zenbemex.yueliao.core.Direction
import cn.zenbemex.yueliao.core.NineKey
import cn.zenbemex.yueliao.core.Pronoun
import cn.zenbemex.yueliao.core.Region
import cn.zenbemex.yueliao.core.SseParser
import cn.zenbemex.yueliao.core.Tone
import cn.zenbemex.yueliao.core.TranslateRequest
import cn.zenbemex.yueliao.core.TranslationEvent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules under the keyboard's jobs, on the plain JVM. */
class CoreRulesTest {
    @Test
    fun nineKeyChoicesApplyAndHabit() {
        // Longer syllables first, rare ones left out, "ng" only for exactly 64, then the key's letters.
        assertEquals(listOf("mi", "ni", "nü", "o", "m", "n"), NineKey.choices("64426"))
        assertEquals("ng", NineKey.choices("64").let { it[it.indexOf("o") - 1] })
        assertFalse("yai" in NineKey.choices("924"))
        assertTrue(NineKey.choices("94").containsAll(listOf("xi", "zh")))
        assertEquals("woxi'6", NineKey.apply("xi", "wo946"))
        assertEquals(0, NineKey.habitTier("wo men", "96m"))
        assertEquals(1, NineKey.habitTier("ni hao", "64"))
        assertEquals(3, NineKey.habitTier("tai duo", "8386"))
        assertEquals("n h", NineKey.typedSpelling("ni hao", "64"))
    }

    @Test
    fun sseEventsAndFailures() {
        val parser = SseParser()
        assertNull(parser.feed("event: delta"))
        assertEquals(TranslationEvent.Delta("Chào "), parser.feed("data: {\"text\": \"Chào \"}"))
        assertNull("data after a used event name is a plain message", parser.feed("data: {\"text\": \"x\"}"))
        parser.feed("event: done")
        val done = parser.feed("data: {\"translation\": \"Chào anh\", \"romanization_hint\": \"\", " +
            "\"address\": {\"reader\": \"em\", \"author\": \"anh\"}, \"alternatives\": [\"Xin chào\"]}")
        val result = (done as TranslationEvent.Done).result
        assertNull(result.romanizationHint)
        assertEquals("anh", result.address!!.author)
        assertEquals(listOf("Xin chào"), result.alternatives)
        parser.feed("event: error")
        assertEquals("限流", runCatching { parser.feed("data: {\"error\": \"限流\"}") }.exceptionOrNull()!!.message)
        parser.feed("event: delta")
        assertTrue(runCatching { parser.feed("data: not json") }.exceptionOrNull() is SseParser.Failure)
    }

    @Test
    fun requestSendsOnlyWhatTheDirectionTakes() {
        val address = Address(Pronoun.ANH, Pronoun.EM)
        val out = JSONObject(TranslateRequest.make("你好", Direction.ZH_TO_VI, Tone.FORMAL, address, Region.SOUTH, "x".repeat(600)).toJson())
        assertEquals("anh", out.getString("pronoun"))
        assertEquals("em", out.getString("self_pronoun"))
        assertEquals(500, out.getString("context").length)
        val back = JSONObject(TranslateRequest.make("Anh nhớ em", Direction.VI_TO_ZH, Tone.FORMAL, address, Region.SOUTH, "x").toJson())
        assertFalse(back.has("tone") || back.has("context"))
        assertEquals("south", back.getString("region"))
        val english = JSONObject(TranslateRequest.make("你好", Direction.ZH_TO_EN, Tone.FORMAL, address, Region.SOUTH).toJson())
        assertFalse(english.has("pronoun") || english.has("region"))
    }
}
