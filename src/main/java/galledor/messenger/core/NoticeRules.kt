/*
 * Turns app and chat state into a Notice through early returns, so the order of checks sets
 * precedence and mute outranks everything.
 */
package galledor.messenger.core

object NoticeRules {

    fun decide(
        appActive: Boolean,
        viewing: Boolean,
        muted: Boolean,
        inCall: Boolean,
        inAppSound: Boolean,
        readingAbove: Boolean = false,
    ): Notice {
        if (muted) return Notice.None
        // Reading older messages in the open chat still earns a chime, but only when in-app sound
        // is on.
        if (viewing && readingAbove)
            return if (inAppSound) Notice.Chime else Notice.None
        if (viewing) return Notice.None
        // During a call a banner appears even when the app is in the background, but it chimes
        // only if the app is active.
        if (inCall) return Notice.Banner(chime = inAppSound && appActive)
        if (!appActive) return Notice.System
        return Notice.Banner(chime = inAppSound)
    }

    /** Человеческое описание решения. */
    fun describe(n: Notice): String = when (n) {
        Notice.None -> "не показано (переписка на экране или уведомления отключены)"
        Notice.System -> "обычное уведомление со звуком"
        Notice.Chime -> "переписка на экране, читает выше — только короткий звук"
        is Notice.Banner -> if (n.chime)
            "окно сверху, короткий звук (звук внутри приложения вкл.)"
        else
            "окно сверху без звука"
    }
}
