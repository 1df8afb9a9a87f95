/*
 * Holds a fixed list of countries, each with a flag emoji and a calling code. It picks one either
 * from the device locale's country or from the leading digits of a typed number.
 */
package galledor.messenger.ui.screens

import galledor.messenger.ui.L
import java.util.Locale

data class PhoneCountry(val id: String, val flag: String, val code: String) {
    val name: String get() = L.t("country.$id")

    companion object {
        // Order matters here: RU comes before KZ and both use code 7. Because maxByOrNull keeps
        // the first of equal lengths, detect returns RU for any number starting with 7.
        val all = listOf(
            PhoneCountry("RU", "🇷🇺", "7"),
            PhoneCountry("TH", "🇹🇭", "66"),
            PhoneCountry("AE", "🇦🇪", "971"),
            PhoneCountry("KZ", "🇰🇿", "7"),
            PhoneCountry("BY", "🇧🇾", "375"),
            PhoneCountry("TR", "🇹🇷", "90"),
            PhoneCountry("GB", "🇬🇧", "44"),
            PhoneCountry("US", "🇺🇸", "1"),
            PhoneCountry("DE", "🇩🇪", "49"),
        )

        // Falls back to the first entry, RU, when the locale's country is not in the list.
        fun getByRegion(): PhoneCountry =
            all.firstOrNull { it.id == Locale.getDefault().country }
                ?: all.first()

        /**
         * По набранным цифрам определяем страну: среди совпавших по `code`
         * берём страну с самым длинным кодом.
         */
        fun detect(digits: String): PhoneCountry? =
            all.filter { digits.startsWith(it.code) }.maxByOrNull { it.code.length }
    }
}
