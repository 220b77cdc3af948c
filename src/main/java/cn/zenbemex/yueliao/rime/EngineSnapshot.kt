package cn.zenbemex.yueliao.rime

/**
 * 输入框上方展示所需的一次性快照。
 *
 * @property commit 本按键上屏的文字（通常为空）
 * @property preedit 可编辑编码（含光标，当前输入文字）
 * @property candidates 候选项（九宫键下已按「用户习惯」重排：常用在左）
 * @property input 会话的原始输入串，供习惯命中判定
 * @property spelling 首选候选的注释（拼音），没有时为 null
 */
data class EngineSnapshot(
    val commit: String? = null,
    val preedit: String = "",
    val candidates: List<String> = emptyList(),
    val input: String = "",
    val spelling: String? = null,
)
