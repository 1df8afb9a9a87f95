package galledor.messenger.core

import galledor.messenger.ui.LocalFile

/** Готовит к отправке файл группы под id с тем же индексом. */
internal suspend fun AttachmentFiles.prepareGroupItem(
	group: List<LocalFile>, ids: List<String>, index: Int,
): StoredAttachment = prepare(group[index], ids[index])
