/*
 * Loads thumbnails in list order and stops at the first loadThumb call that returns false. Unlike
 * downloadThenAck, it sends no ACK afterward.
 */
package galledor.messenger.core

/**
 * Предпросмотры по одному; false от loadThumb - остальные не качаем.
 */
internal suspend fun CoreChat.fetchThumbs(list: List<StoredAttachment>, nt: AttachmentNet, af: AttachmentFiles,
                                          msgId: String, epoch: Int) {
    for (att in list) if (!loadThumb(nt, af, msgId, att, epoch)) return
}
