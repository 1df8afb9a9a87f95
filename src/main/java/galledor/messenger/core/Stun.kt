/*
 * Builds a 20-byte STUN Binding Request and reads the mapped address from a Binding Success reply.
 * The caller creates the 12-byte transaction id, passes it to request, and must pass the same id
 * to mappedAddress. mappedAddress rejects a reply whose type, cookie, length or id does not match,
 * then walks the attributes and hands one to address for decoding. All multi-byte fields are
 * big-endian and go through u16, getInt and putInt.
 */
package galledor.messenger.core

import java.net.InetAddress

/**
 * Минимальный STUN — только Binding Request и разбор адреса из ответа. Ответ принимается
 * только тогда, когда его транзакция совпадает с нашим запросом.
 */
internal object Stun {

    private const val BINDING_REQUEST = 0x0001
    private const val BINDING_SUCCESS = 0x0101
    const val MAGIC = 0x2112A442
    private const val ATTR_MAPPED = 0x0001
    private const val ATTR_XOR_MAPPED = 0x0020

    /** Binding Request с 12-байтным номером транзакции. */
    fun request(tx: ByteArray): ByteArray {
        require(tx.size == 12) { "STUN: номер запроса — 12 байт" }
        val b = ByteArray(20)
        // Shifting 0x0001 left by 16 gives 0x00010000, so bytes 2–3 (the message length) stay zero
        // because the request carries no attributes.
        putInt(b, 0, (BINDING_REQUEST shl 16) and 0xffff0000.toInt())
        putInt(b, 4, MAGIC)
        tx.copyInto(b, 8)
        return b
    }

    /**
     * Адрес из ответа, **если** он пришёл на наш запрос [tx] (то есть по его транзакции
     * и магии). Берём XOR-MAPPED-ADDRESS (надёжный), иначе MAPPED-ADDRESS. Чужой/битый — null.
     * [len] — сколько байт пришло; ответ, который в них целиком не помещается, отбрасывается.
     */
    fun mappedAddress(b: ByteArray, len: Int, tx: ByteArray): InetAddress? {
        if (len < 20) return null
        val type = u16(b, 0)
        val msgLen = u16(b, 2)
        if (type != BINDING_SUCCESS) return null
        if (getInt(b, 4) != MAGIC) return null
        // The declared body must fit in the bytes received. With len 32 and msgLen 12, the check
        // passes. With msgLen 16, it fails.
        if (20 + msgLen > len) return null
        for (i in 0 until 12) if (b[8 + i] != tx[i]) return null // чужая транзакция

        var mapped: InetAddress? = null
        var pos = 20
        val end = 20 + msgLen
        // Each attribute needs a 4-byte type/length header. Fewer trailing bytes end the loop.
        while (pos + 4 <= end) {
            val attrType = u16(b, pos)
            pos += 2
            val attrLen = u16(b, pos)
            pos += 2
            // A single truncated attribute causes the whole reply to be dropped, not just that
            // attribute.
            if (pos + attrLen > end) return null
            if (attrType == ATTR_XOR_MAPPED) {
                val a = address(b, pos, attrLen, xor = true)
                // The first XOR-MAPPED attribute that decodes returns at once. MAPPED is kept only
                // as a fallback, and only the first one counts.
                if (a != null) return a
            } else if (attrType == ATTR_MAPPED && mapped == null) {
                mapped = address(b, pos, attrLen, xor = false)
            }
            // This rounds the value up to a multiple of 4. For example, attrLen 5 gives 8, and
            // attrLen 8 stays 8.
            pos += (attrLen + 3) and 3.inv() // выровнять до 4 байт
        }
        return mapped
    }

    private fun address(b: ByteArray, v: Int, al: Int, xor: Boolean): InetAddress? {
        // Byte v is skipped and byte v+1 holds the family. A read past the array yields null.
        val family = b.getOrNull(v + 1)?.toInt() ?: return null
        val n = when (family) {
            0x01 -> 4
            0x02 -> 16
            else -> return null
        }
        // The value must cover the 4 bytes before the address plus the address itself. That means
        // 8 bytes for v4 and 20 for v6.
        if (al < 4 + n) return null
        val addr = ByteArray(n) { b[v + 4 + it] }
        if (xor) {
            // Для v4 ключ — первые 4 байта magic cookie; для v6 добавляем transaction id.
            val mask = ByteArray(16)
            putInt(mask, 0, MAGIC)
            // Bytes 8–19 of the reply, the transaction id, fill mask positions 4–15. Only v6
            // reaches them.
            b.copyInto(mask, 4, 8, 20)
            for (i in 0 until n) addr[i] = (addr[i].toInt() xor mask[i].toInt()).toByte()
        }
        // Only the address is returned. The port bytes at v+2..v+3 are never read.
        return InetAddress.getByAddress(addr)
    }

    private fun u16(b: ByteArray, i: Int): Int = ((b[i].toInt() and 0xff) shl 8) or (b[i + 1].toInt() and 0xff)
    private fun getInt(b: ByteArray, i: Int): Int = (u16(b, i) shl 16) or u16(b, i + 2)
    private fun putInt(b: ByteArray, i: Int, v: Int) {
        for (k in 0 until 4) b[i + k] = (v shr (24 - 8 * k)).toByte()
    }
}
