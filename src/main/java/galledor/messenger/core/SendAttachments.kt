package galledor.messenger.core

import galledor.messenger.ui.LocalFile

/** Отправляет группы по очереди; подпись уходит только с первой. */
internal suspend fun CoreChat.sendAttachments(
	groups: List<List<LocalFile>>,
	files: AttachmentFiles,
	conversationId: String,
	cap: String,
) = groups.forEachIndexed { i, g -> sendGroup(files, conversationId, g, cap.takeIf { i == 0 }) }
