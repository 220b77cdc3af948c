package cn.zenbemex.yueliao.ime

// Default content type for grid items: always null.
object NullKey : (Any?) -> Nothing? {
    /**
     * Returning Nothing? gives every item the same null content type.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
