/*
 * Wraps WebRtcMedia.choseVia as a plain function value and passes the route callback through
 * unchanged.
 */
package galledor.messenger.core

/** Ссылка на [WebRtcMedia.choseVia] для проверки VPN. */
private class ChoseViaRef(
    private val media: WebRtcMedia,
) : Function1<(String) -> Unit, Unit> {
    override fun invoke(p0: (String) -> Unit) = media.choseVia(p0)
}
