/*
 * Deploys the bundled Rime data from app assets into internal storage and starts the native engine
 * over it, publishing progress through Compose-observable state. deploy copies the asset tree into
 * the shared directory and starts RimeNative with true as the third argument. It then checks that
 * the compiled files exist and writes a version marker. isReady compares that marker with the
 * bundled one, and startIfReady starts the engine with false unless started is already set. One
 * lock guards status, failure and started, but deploy copies files outside it.
 */
package cn.zenbemex.yueliao.rime

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File

/**
 * 管理本地 Rime 词典部署与原生引擎启动。
 */
object RimeRuntime {
    /** 默认拼音 schema。 */
    const val SCHEMA = "luna_pinyin_simp"
    /** 九键拼音 schema。 */
    const val NINE_KEY_SCHEMA = "t9_pinyin"

    /** 九键全拼 schema。 */
    const val NINE_KEY_FULL_SCHEMA = "t9_full"

    enum class Status { NOT_DEPLOYED, DEPLOYING, DEPLOYED, FAILED }

    /** 部署状态，可供 Compose 读取。 */
    var status by mutableStateOf(Status.NOT_DEPLOYED)
        private set

    /** 最近一次部署失败的原因。 */
    var failure by mutableStateOf<String?>(null)
        private set

    private val lock = Any()

    private var started = false

    private fun root(context: Context) = File(context.filesDir, "rime")
    private fun shared(context: Context) = File(root(context), "shared")
    private fun user(context: Context) = File(root(context), "user")

    private fun isBuilt(context: Context) =
        File(File(user(context), "build"), "$SCHEMA.prism.bin").exists() &&
            File(File(user(context), "build"), "$NINE_KEY_SCHEMA.prism.bin").exists() &&
            File(File(user(context), "build"), "yueliao.table.bin").exists()

    /**
     * Yields null when the asset is missing or unreadable, so readiness then also requires the
     * deployed marker to be absent.
     */
    private fun bundledVersion(context: Context): String? = runCatching {
        context.assets.open("RimeData/yueliao_data_version")
            .bufferedReader()
            .use { it.readText() }
            .trim()
    }.getOrNull()

    private fun deployedVersion(context: Context): String? {
        val file = File(user(context), "yueliao_data_version")
        return file.takeIf { it.exists() }?.readText()?.trim()
    }

    /** 判断本地词典是否已经部署且版本匹配。 */
    fun isReady(context: Context): Boolean = synchronized(lock) {
        // For example, a deployed marker of "3" against a bundled "4" gives false even when all
        // build files exist.
        val ready = isBuilt(context) && deployedVersion(context) == bundledVersion(context)
        // Only promotes from NOT_DEPLOYED, so a FAILED or DEPLOYING status is left untouched by
        // this check.
        if (ready && status == Status.NOT_DEPLOYED) status = Status.DEPLOYED
        ready
    }

    /** 已部署时才启动原生引擎。 */
    fun startIfReady(context: Context): Boolean = synchronized(lock) {
        // isReady takes the same lock again; JVM monitors are reentrant, so this does not
        // deadlock.
        if (!isReady(context)) return false
        if (!started) {
            RimeNative.start(shared(context).path, user(context).path, false)
            started = true
        }
        true
    }

    /** 复制 assets 词库并完成一次部署，成功后写入应用内版本标记。 */
    fun deploy(context: Context) {
        synchronized(lock) {
            // The check and the set share one lock, so only one concurrent caller proceeds and
            // later ones return at once.
            if (status == Status.DEPLOYING) return
            status = Status.DEPLOYING
        }
        val result = runCatching {
            val sharedDir = shared(context)
            // Wiping first keeps assets left over from an earlier bundle out of the new copy.
            sharedDir.deleteRecursively()
            copyAssets(context, "RimeData", sharedDir)
            user(context).mkdirs()
            // Starting under the lock keeps startIfReady from starting the engine at the same
            // time, and started stops it from starting again later.
            synchronized(lock) {
                RimeNative.start(
                    sharedDir.path,
                    user(context).path,
                    true,
                )
                started = true
            }
            check(isBuilt(context)) { "部署后没有找到编译结果" }
            // The marker is written last, so an exception in any earlier step leaves the previous
            // marker in place.
            File(user(context), "yueliao_data_version")
                .writeText(bundledVersion(context).orEmpty())
        }
        synchronized(lock) {
            // A success clears failure to null.
            failure = result.exceptionOrNull()?.message
            status = if (result.isSuccess) Status.DEPLOYED else Status.FAILED
        }
    }

    /**
     * An asset path with no listed children is copied as a file. Otherwise a directory is created
     * and each child is copied recursively, so the asset tree is mirrored under target.
     */
    private fun copyAssets(context: Context, path: String, target: File) {
        val children = context.assets.list(path) ?: emptyArray()
        if (children.isEmpty()) {
            target.parentFile?.mkdirs()
            context.assets.open(path).use { input ->
                target.outputStream().use { output -> input.copyTo(output) }
            }
            return
        }
        target.mkdirs()
        children.forEach { child -> copyAssets(context, "$path/$child", File(target, child)) }
    }
}
