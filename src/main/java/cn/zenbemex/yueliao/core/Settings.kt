/*
 * Persists the translation settings in one private SharedPreferences file. Each getter reads the
 * stored string and maps it back through the matching enum's of, and each setter writes at once
 * with apply, which updates memory immediately and saves to disk in the background. A missing or
 * unrecognised value falls back to a default for backendURL, tone and targetLanguage, and reads as
 * null for gender, relation and region. address is computed from relation, gender, region and tone
 * on every read and is never stored.
 */
package cn.zenbemex.yueliao.core

import android.content.Context
import android.content.SharedPreferences

/**
 * 翻译设置的持久化,用 SharedPreferences 保存 —— 读取即取上次保存的项,每次赋值即刻落盘。
 *
 * 存项:backendURL / deviceToken / tone / gender / relation / targetLanguage / region /
 * nineKey / showRomanization。
 */
class Settings(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    var backendURL: String
        get() = prefs.getString("backendURL", null) ?: DEFAULT_BACKEND_URL
        set(value) = prefs.edit().putString("backendURL", value).apply()

    var deviceToken: String?
        get() = prefs.getString("deviceToken", null)
        set(value) = prefs.edit().putString("deviceToken", value).apply()

    /**
     * A stored code that no Tone matches also reads as FRIENDLY, because of returns null for it.
     */
    var tone: Tone
        get() = Tone.of(prefs.getString("tone", null)) ?: Tone.FRIENDLY
        set(value) = prefs.edit().putString("tone", value.raw).apply()

    /**
     * Assigning null writes a null string, which SharedPreferences treats as removing the key, so
     * the next read is null again.
     */
    var gender: Gender?
        get() = Gender.of(prefs.getString("gender", null))
        set(value) = prefs.edit().putString("gender", value?.raw).apply()

    var relation: Relation?
        get() = Relation.of(prefs.getString("relation", null))
        set(value) = prefs.edit().putString("relation", value?.raw).apply()

    var targetLanguage: TargetLanguage
        get() = TargetLanguage.of(prefs.getString("targetLanguage", null)) ?: TargetLanguage.VI
        set(value) = prefs.edit().putString("targetLanguage", value.raw).apply()

    var region: Region?
        get() = Region.of(prefs.getString("region", null))
        set(value) = prefs.edit().putString("region", value?.raw).apply()

    /** 当前代词映射;关系缺失为 null。 */
    val address: Address?
        get() = relation?.address(gender, region, tone)

    /** 九宫格输入,默认开。 */
    var nineKey: Boolean
        get() = prefs.getBoolean("nineKey", true)
        set(value) = prefs.edit().putBoolean("nineKey", value).apply()

    /** 译文注音显示,默认开 */
    var showRomanization: Boolean
        get() = prefs.getBoolean("showRomanization", true)
        set(value) = prefs.edit().putBoolean("showRomanization", value).apply()

    companion object {
        const val DEFAULT_BACKEND_URL = "https://backend.example/ime"
        private const val PREFS = "yueliao"
    }
}
