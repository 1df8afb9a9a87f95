/*
 * Holds the identity fields shown for a peer and derives the strings the UI prints from them.
 * displayName, subtitleName and initialLetter each pick among bookName, phone and profileName
 * after trimming, so blank values fall through instead of being shown. The companion supplies the
 * shared fallback text and the phone formatter that displayName calls.
 */
package galledor.messenger.ui

/** A reference to an identity — enough everywhere it's shown. */
data class PeerRef(
    val userId: String,
    val profileName: String,            // always what *they* called themselves
    val bookName: String? = null,       // your name for them (only known contacts)
    val nameColor: NameColor = NameColor.BLUE,
    val avatar: ImageRef? = null,
    val phoneE164: String? = null,
    val inAddressBook: Boolean = false,
    val active: Boolean = true,
    val blocked: Boolean = false,
) {
    /** bookName → phone → profileName → noName. */
    val displayName: String
        get() {
            // A whitespace-only bookName counts as absent and falls through to the phone.
            bookName?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
            // The phone is not trimmed, and any non-empty phone wins over the profile name.
            phoneE164?.takeIf { it.isNotEmpty() }?.let { return readablePhone(it) }
            // Reached only with no usable bookName and no phone; a profileName of "  " gives
            // noNameText.
            return profileName.trim().ifEmpty { noNameText }
        }

    /** Secondary line: their profile name, shown only when it differs from what you see. */
    val subtitleName: String?
        get() = when {
            // A usable book name suppresses the subtitle entirely. Without one, the profile name
            // appears only when a phone is what displayName shows.
            bookName?.trim()?.isNotEmpty() == true -> null
            phoneE164.isNullOrEmpty() -> null // they show via displayName, don't repeat
            else -> profileName.trim().takeIf { it.isNotEmpty() }
        }

    /**
     * Skips the phone, using bookName if non-blank or else the trimmed profileName. The result is
     * null when both are blank; a bookName of "zed" gives "Z".
     */
    val initialLetter: String?
        get() = (bookName?.trim()?.takeIf { it.isNotEmpty() } ?: profileName.trim())
            .firstOrNull()?.uppercase()

    /**
     * noNameText is a volatile var shared by every instance, so assigning it changes what every
     * later displayName call returns.
     */
    companion object {
        /** Text shown when a peer has no usable name. */
        @Volatile
        var noNameText: String = "Без имени"

        /** "+12025550147" → "+1 202 555 014 7"; "+79161234567" → "+7 916 123-45-67"; else verbatim. */
        fun readablePhone(e164: String): String {
            // The prefix checks below test the raw string, but the length checks count only its
            // digits.
            val digits = e164.filter { it.isDigit() }
            // Index 0 is the country digit, and the remaining ten digits are split 3-3-2-2.
            if (e164.startsWith("+7") && digits.length == 11) {
                return "+7 ${digits.substring(1, 4)} ${digits.substring(4, 7)}-${digits.substring(7, 9)}-${digits.substring(9, 11)}"
            }
            if (e164.startsWith("+") && digits.length > 4) {
                // Country code length is 1 when the first digit is 1 or 7, 3 when there are more
                // than 11 digits, and 2 otherwise. For example, "+442071234567" has 12 digits, so
                // cc is 3 and the result is "+442 071 234 567".
                val cc = if (digits.startsWith("1") || digits.startsWith("7")) 1 else if (digits.length > 11) 3 else 2
                val sb = StringBuilder("+").append(digits.substring(0, cc))
                var i = cc
                // The rest is grouped in threes, and the last group may be shorter, as in "014 7".
                while (i < digits.length) {
                    val end = minOf(i + 3, digits.length)
                    sb.append(' ').append(digits.substring(i, end))
                    i = end
                }
                return sb.toString()
            }
            // Strings without a leading plus, or with four or fewer digits, come back unchanged.
            return e164
        }
    }
}
