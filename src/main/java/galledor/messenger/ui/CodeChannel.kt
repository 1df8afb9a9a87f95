/*
 * Lists the ways a sign-in code is delivered; each one fixes how many digits the code has.
 */
package galledor.messenger.ui

// ─────────────────────────── вход через почту

/** Канал доставки кода входа в Telegram. */
enum class CodeChannel {
    TELEGRAM,
    CALL;

    /** Число цифр в коде: 6 для Telegram, 4 для звонка. */
    val codeLength: Int
        get() = if (this == TELEGRAM) 6 else 4
}
