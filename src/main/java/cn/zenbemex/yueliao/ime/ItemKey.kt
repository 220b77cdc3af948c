package cn.zenbemex.yueliao.ime

// Maps a grid index to the key of the item at that index.
class ItemKey<T>(
    private val key: ((item: T) -> Any),
    private val items: List<T>
) : ((Int) -> Any) {
    /**
     * Throws on an index past items, so the list must match the grid's count.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
