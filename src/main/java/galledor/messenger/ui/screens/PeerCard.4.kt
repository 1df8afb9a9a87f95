/*
 * Another version of tgPhone, split off PeerCard.4; PeerCard.kt holds the one in the build. Left
 * out of the build (see README).
 */
package galledor.messenger.ui.screens

import galledor.messenger.ui.Fmt

/**
 * Keeps only the digits of the input. When it starts with "+7" and holds exactly 11 digits, it is
 * grouped 3-3-4 after the country code: "+79161234567" gives digits "79161234567" and becomes "+7
 * 916 123 4567". Every other input is passed to Fmt.phone.
 */
fun tgPhone(e164: String): String {
    val d = e164.filter { it.isDigit() }
    return if (e164.startsWith("+7") && d.length == 11)
        "+7 ${d.substring(1, 4)} ${d.substring(4, 7)} ${d.substring(7, 11)}"
    else Fmt.phone(e164)
}

