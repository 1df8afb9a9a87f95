/*
 * Follows the outgoing video encoder across stats samples of one call and returns a log line when
 * its implementation or power-efficient flag first shows or changes; other samples give null.
 */
package galledor.messenger.core

/** След кодера видео: строка при первом появлении и при смене кодера. */
class EncoderTrace {
    private var impl: String? = null
    private var pe: Boolean? = null

    fun sample(out: CallStatsSample.Stream?): String? {
        // A sample without an encoder name says nothing about the encoder.
        val name = out?.encImpl?.take(CallStatsTuning.ENCODER_NAME_MAX_LENGTH) ?: return null
        if (name == impl && out.encPe == pe) return null
        val first = impl == null
        val line = (if (first) "кодер видео: " else "кодер видео сменился: ${impl} → ") +
            "$name pe=${when (out.encPe) { true -> 1; false -> 0; null -> "?" }}"
        impl = name
        pe = out.encPe
        return line
    }
}
