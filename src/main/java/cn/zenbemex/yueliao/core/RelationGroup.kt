package cn.zenbemex.yueliao.core

/**
 * 关系的大类 —— relation 页用它分组成 section。
 *
 * 纯逻辑,不依赖 Android。
 */
enum class RelationGroup(val label: String) {
    /**
     * A group that no Relation points to gets an empty relations list.
     */
    COUPLE("恋人"),
    FAMILY("家人"),
    ELDER("长辈"),
    FRIEND("朋友"),
    BUSINESS("生意"),
    GROUP("群聊");

    /** 这一组下的关系,按 enum 顺序。 */
    val relations: List<Relation>
        get() = Relation.entries.filter { it.group == this }
}
