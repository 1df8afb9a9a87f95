package galledor.messenger.ui

import java.util.Date

/** Chat message model. */
data class Message(
    val messageId: String,
    val conversationId: String,
    val fromMe: Boolean,
    val kind: MessageKind,
    val text: String? = null,
    val attachments: List<AttachmentRef> = emptyList(),
    val contact: ContactCard? = null,
    val location: GeoPoint? = null,
    val sentAt: Date,
    val status: MessageStatus,
    val replyTo: String? = null,
    val reactions: List<Reaction> = emptyList(),
    val forwarded: Boolean = false,
    val call: CallMark? = null,
    val failReason: FailReason? = null,
    val editedAt: Date? = null,
    val supportSender: String? = null,
    val pinned: Boolean = false,
    val pinnedAt: Date? = null,
    val pinScope: PinScope? = null,
    val failRetryAt: Date? = null,
    val pinNotice: PinNotice? = null,
)
