package cn.zenbemex.yueliao.rime

/**
 * librime 的 JNI 桥。
 *  - 生命周期：start() → createSession() → selectSchema(…) → processKey/getCommit/getContext
 */
object RimeNative {
    init {
        // Runs on first access to RimeNative, before any external call can resolve.
        System.loadLibrary("rime_jni")
    }

    // 以共享目录与用户目录启动 Rime；deploy 决定是否部署。
    external fun start(sharedDir: String, userDir: String, deploy: Boolean): Boolean

    /**
     * Callers treat a returned 0 as failure to create a session.
     */
    external fun createSession(): Long
    external fun destroySession(session: Long)

    external fun selectSchema(session: Long, schema: String): Boolean

    external fun processKey(session: Long, keycode: Int, mask: Int): Boolean

    // [preedit, 候选0, 注释0, 候选1, 注释1, …]；无上下文时为 null。
    external fun getContext(session: Long): Array<String>?

    // 本次上屏文字；无上屏时为 null。
    external fun getCommit(session: Long): String?

    // 当前会话的原始输入串。
    external fun getInput(session: Long): String?

    // 用整串 input 覆盖当前 session 的输入，重算候选+preedit。
    external fun setInput(session: Long, input: String): Boolean

    // 按引擎候选位选第 index 个候选。
    external fun selectCandidate(session: Long, index: Int): Boolean

    // 选当前页第 index 个候选。
    external fun selectCandidateOnPage(session: Long, index: Int): Boolean

    // 候选列表（受 [limit] 限制），铺平为 [文字, 注释, …]。
    external fun candidateList(session: Long, limit: Int): Array<String>

    // 直接清空当前会话的组合状态（preedit + 候选）。
    external fun clearComposition(session: Long)
}
