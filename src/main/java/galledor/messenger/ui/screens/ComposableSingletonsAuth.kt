/*
 * Keeps the composable lambdas used by the auth screens' dialogs as single shared values: titles,
 * button labels showing the text L.t returns for a key, and empty slots. Each lambda is built once
 * when the object initializes, so a dialog gets the same instance on every recomposition instead
 * of a new one.
 */
package galledor.messenger.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import galledor.messenger.ui.L

internal object ComposableSingletonsAuth {
    // Empty slot content for the country dialog
    val countryDialogEmptySlot: @Composable () -> Unit = {}

    /**
     * The RowScope receiver matches the content parameter type of Material3 buttons, so these can
     * be passed straight in as button content.
     */
    val countryDialogCancelText: @Composable RowScope.() -> Unit = {
        Text(text = L.t("cancel"))
    }

    val countryDialogTitle: @Composable () -> Unit = {
        Text(text = L.t("country.title"))
    }

    // Empty slot content for the code dialog
    val codeDialogEmptySlot: @Composable () -> Unit = {}

    val codeDialogCancelText: @Composable RowScope.() -> Unit = {
        Text(text = L.t("cancel"))
    }

    val noCodeTitle: @Composable () -> Unit = {
        Text(text = L.t("code.noCode"))
    }

    val changePhoneText: @Composable RowScope.() -> Unit = {
        Text(text = L.t("code.changePhone"))
    }

    val openSettingsText: @Composable RowScope.() -> Unit = {
        Text(text = L.t("contacts.openSettings"))
    }

    val contactsDialogCancelText: @Composable RowScope.() -> Unit = {
        Text(text = L.t("cancel"))
    }
}
