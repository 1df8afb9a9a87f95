/*
 * Runs when the call screen's effect is disposed. It clears the CallAutoHide flag and shows the
 * system bars again on the hosting Activity's window.
 */
package galledor.messenger.ui.screens

import android.app.Activity
import android.content.ContextWrapper
import android.view.View
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

private class SystemBarsRestorer(
    private val hostView: View,
) : DisposableEffectResult {
    override fun dispose() {
        // При уходе с экрана: сброс скрытия в CallAutoHide
        // и возврат системных панелей
        CallAutoHide.hiddenNow = false
        var ctx = hostView.context
        // Wrapper contexts are unwrapped until an Activity appears. If none is found, the bars are
        // left as they are.
        while (ctx is ContextWrapper && ctx !is Activity) {
            ctx = ctx.baseContext
        }
        (ctx as? Activity)?.window?.let {
            WindowCompat.getInsetsController(it, hostView).show(WindowInsetsCompat.Type.systemBars())
        }
    }
}
