/*
 * Shares the retry and cancel button labels for the blocked-people screen as lambdas built once,
 * each showing the text L.t returns for its key.
 */
package galledor.messenger.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import galledor.messenger.ui.L

internal object ComposableSingletonsBlockedPeople {
    val retryText: @Composable RowScope.() -> Unit = {
        Text(text = L.t("retry"))
    }

    val cancelText: @Composable RowScope.() -> Unit = {
        Text(text = L.t("cancel"))
    }
}
