/*
 * Defines the closed set of attachment failures. Each subclass builds a human-readable Russian
 * message from its fields, so callers can match on the type and show the message as it is.
 */
package galledor.messenger.core

/**
 * Понятная ошибка вложения; текст сообщения — по-русски, для человека.
 */
sealed class AttachmentError(msg: String) : Exception("$msg") {
    class TooLarge(val limit: Long) : AttachmentError("больше предела ($limit байт)")
    class Quota(val scope: String) : AttachmentError("предел объёма ($scope)")
    class RateLimited(val retryAfterSec: Int) : AttachmentError("предел вложений в сутки, повтор через $retryAfterSec с")
    class Checksum : AttachmentError("контрольная сумма не совпала")
    /**
     * isNoSpace checks for this type first when it walks a cause chain.
     */
    class NoSpace(val need: Long, val free: Long) : AttachmentError("на телефоне не хватает места: нужно $need, свободно $free байт")
    class Gone : AttachmentError("вложения больше нет на сервере (410)")
    class Unreadable(what: String) : AttachmentError("файл не прочитан: $what")
    class LocalIo(what: String) : AttachmentError("сбой памяти телефона: $what")
    class NoPass : AttachmentError("нет пропуска входа")
    /**
     * The message is the code, then the optional error text after a space, then the body. For
     * example, code 413, error "big" and body "x" give "сервер 413 big: x".
     */
    class Http(val code: Int, body: String, val error: String? = null) :
        AttachmentError("сервер $code${error?.let { " $it" } ?: ""}: $body")
}
