package cn.zenbemex.yueliao.ime

// Default content type for grid items: always null.
object NullContentType : (Any?) -> Nothing? {
    /**
     * Returning Nothing? gives every item the same null content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
