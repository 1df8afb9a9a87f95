package galledor.messenger.core

/** Повторно использует уже сохранённое вложение [have] под новым id из [ids]. */
internal suspend fun AttachmentFiles.resendAt(
	have: List<StoredAttachment>,
	ids: List<String>,
	index: Int,
	move: Boolean,
): StoredAttachment = reuse(have[index], ids[index], move)
