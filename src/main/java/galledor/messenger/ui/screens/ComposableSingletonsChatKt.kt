/*
 * Holds fixed composable slot lambdas for the chat screen's buttons, menus, dialogs and list
 * items, each drawing one localized label, icon or spacer. Each lambda is a val of a single
 * object, so it is built once and the same instance is handed out on every recomposition. Labels
 * are looked up through L.t by string key each time a slot is composed.
 */
package galledor.messenger.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import galledor.messenger.ui.AppLanguage
import galledor.messenger.ui.L

// Static composable content slots used by the chat screen.
internal object ComposableSingletonsChatKt {
  /**
   * The RowScope receiver lets this fill a button's content slot, which lays its children out in a
   * row.
   */
  internal val closeButtonContent: @Composable RowScope.() -> Unit = {
    Text(L.t("close"))
  }

  internal val saveFailedText: @Composable () -> Unit = {
    Text(L.t("support.ai.saveFailed"))
  }

  internal val audioCallMenuText: @Composable () -> Unit = {
    Text(L.t("call.audioCall"))
  }

  /**
   * contentDescription is null, so screen readers announce no label for this icon.
   */
  internal val audioCallMenuIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Call, contentDescription = null)
  }

  internal val videoCallMenuText: @Composable () -> Unit = {
    Text(L.t("call.videoCall"))
  }

  internal val videoCallMenuIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Videocam, contentDescription = null)
  }

  internal val audioCallText: @Composable () -> Unit = {
    Text(L.t("call.audioCall"))
  }

  internal val videoCallText: @Composable () -> Unit = {
    Text(L.t("call.videoCall"))
  }

  internal val searchPromptText: @Composable () -> Unit = {
    Text(L.t("chat.searchPrompt"))
  }

  /**
   * Adds a 4 dp gap as a lazy-list item of its own; the LazyItemScope receiver lets it be passed
   * as item content.
   */
  internal val itemSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(4.dp))
  }

  /**
   * Draws nothing; usable where a composable slot must be supplied but no content is wanted.
   */
  internal val emptyContent: @Composable () -> Unit = {}

  internal val dialogCancelButtonContent: @Composable RowScope.() -> Unit = {
    Text(L.t("cancel"))
  }

  /**
   * A fixed literal, shown the same in every language instead of being looked up through L.t.
   */
  internal val okButtonContent: @Composable RowScope.() -> Unit = {
    Text("OK")
  }

  internal val unblockButtonContent: @Composable RowScope.() -> Unit = {
    Text(L.t("peer.unblock"))
  }

  internal val unblockCancelButtonContent: @Composable RowScope.() -> Unit = {
    Text(L.t("cancel"))
  }

  internal val unblockBodyText: @Composable () -> Unit = {
    Text(L.t("block.unBody"))
  }

  internal val deleteCancelButtonContent: @Composable RowScope.() -> Unit = {
    Text(L.t("cancel"))
  }

  internal val deleteBodyText: @Composable () -> Unit = {
    Text(L.t("conv.deleteBody"))
  }

  internal val reportSendButtonContent: @Composable RowScope.() -> Unit = {
    Text(L.t("report.send"))
  }

  internal val reportCancelButtonContent: @Composable RowScope.() -> Unit = {
    Text(L.t("cancel"))
  }

  /**
   * Chooses its text from L.language instead of a key: the Russian literal for RU, the English one
   * for any other language.
   */
  internal val captionLabel: @Composable () -> Unit = {
    Text(if (L.language == AppLanguage.RU) "Подпись" else "Caption")
  }
}
