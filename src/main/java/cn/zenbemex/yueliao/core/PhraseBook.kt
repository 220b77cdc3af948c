/*
 * Loads the phrase catalogue from the phrases.json asset into nested data classes: categories,
 * each holding phrases with Chinese text, Vietnamese text and an optional pronunciation. load
 * reads the whole asset, then walks the "categories" array and each category's "items" array by
 * index, keeping their order.
 */
package cn.zenbemex.yueliao.core

import android.content.Context
import org.json.JSONObject

/**
 * 常用短语词库，数据来自 assets 下的 phrases.json；读取或解析失败时返回空词库。
 */
data class PhraseBook(val categories: List<Category>) {

    data class Category(
        val id: String,
        val title: String,
        val items: List<Phrase>,
    )

    /**
     * @param pron 越南语音译；JSON 中缺失或为空时为 null。
     */
    data class Phrase(
        val zh: String,
        val vi: String,
        val pron: String?,
    )

    companion object {
        /**
         * Any exception from opening, reading or parsing lands in getOrElse, so one malformed
         * entry empties the whole book rather than dropping just that category.
         */
        fun load(context: Context): PhraseBook = runCatching {
            val raw = context.assets.open("phrases.json").bufferedReader().use { it.readText() }
            val root = JSONObject(raw).getJSONArray("categories")
            PhraseBook(List(root.length()) { i ->
                val c = root.getJSONObject(i)
                val itemsArr = c.getJSONArray("items")
                Category(
                    id = c.getString("id"),
                    title = c.getString("title"),
                    items = List(itemsArr.length()) { j ->
                        val it = itemsArr.getJSONObject(j)
                        // optString yields an empty string for a missing key, so takeIf turns both
                        // an absent and an empty "pron" into null.
                        Phrase(it.getString("zh"), it.getString("vi"), it.optString("pron").takeIf { p -> p.isNotEmpty() })
                    },
                )
            })
        }.getOrElse { PhraseBook(emptyList()) }
    }
}
