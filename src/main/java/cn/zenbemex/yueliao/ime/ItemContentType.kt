package cn.zenbemex.yueliao.ime

// Maps a grid index to the content type of the item at that index.
class ItemContentType<T>(
    private val contentType: (item: T) -> Any?,
    private val items: List<T>
) : ((Int) -> Any?) {
    /**
     * The lambda may return null; a stale items list throws here.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
