package cn.zenbemex.yueliao.ime

/** What the host editor's return key does, as [KeyboardState.returnLabel] names it. */
enum class ReturnType { DEFAULT, SEND, SEARCH, GO, DONE, NEXT }
