package galledor.messenger.ui.screens

import galledor.messenger.ui.AttachmentRef
import galledor.messenger.ui.Message

/** One attachment page in the viewer's pager. */
internal data class ViewerPage(val message: Message, val index: Int, val att: AttachmentRef) {
    /** Stable pager key: message id plus attachment index. */
    val id: String get() = "${message.messageId}#$index"
}
