/*
 * Holds fixed composable lambdas that each draw one piece of Chinese text: one plain hint with no
 * receiver, and five labels typed with a RowScope receiver.
 */
package cn.zenbemex.yueliao

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletons {
  internal val homeHintText: @Composable () -> Unit = @Composable {
  Text("切换到越聊键盘，点工具栏上的翻译图标开始边写边译")
}
  /**
   * The RowScope receiver lets these lambdas be passed straight as the content slot of a Material
   * Button, whose content runs inside a Row.
   */
  internal val retryLabel: @Composable RowScope.() -> Unit = @Composable {
  Text("重试")
}
  internal val allowMicLabel: @Composable RowScope.() -> Unit = @Composable {
  Text("允许使用话筒")
}
  internal val openImeSettingsLabel: @Composable RowScope.() -> Unit = @Composable {
  Text("打开输入法设置")
}
  internal val switchImeLabel: @Composable RowScope.() -> Unit = @Composable {
  Text("切换输入法")
}
  internal val redeployDictionaryLabel: @Composable RowScope.() -> Unit = @Composable {
  Text("重新准备词库")
}
}
