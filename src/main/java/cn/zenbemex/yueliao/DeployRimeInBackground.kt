/*
 * Suspends the caller while RimeRuntime.deploy runs on the IO dispatcher, then resumes with
 * whatever deploy returns.
 */
package cn.zenbemex.yueliao

import android.content.Context
import cn.zenbemex.yueliao.rime.RimeRuntime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 在 IO 线程执行部署，避免阻塞主线程。
suspend fun deployRimeInBackground(context: Context) = withContext(Dispatchers.IO) {
    RimeRuntime.deploy(context)
}
