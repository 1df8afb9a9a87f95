package galledor.messenger.core

/**
 * Таймауты и длительности фаз диагностического звонка. | Timeouts and phase
 * durations of the diagnostic call.
 */
object DiagCallTuning {
    /** Мы зовём: ждём, пока ответят, с. */
    const val RING_MAX_S = 70
    /** Фаза «Авто», с. | Auto phase, s. */
    const val AUTO_PHASE_S = 40
    /** Фаза «Прямой», с. | Direct phase, s. */
    const val DIRECT_PHASE_S = 40
    /** Фаза узла, с. | Node phase, s. */
    const val NODE_PHASE_S = 40
    /** Любая фаза при видеозвонке, с. | Any phase of a video call, s. */
    const val VIDEO_PHASE_S = 60
    /** Обратная фаза, с. | Reverse phase, s. */
    const val BACK_PHASE_S = 20
    /** Период опроса, мс. | Poll period, ms. */
    const val POLL_MS = 500L
    /** Допустимое число неудачных переключений. | Allowed number of failed switches. */
    const val MAX_FAILED_SWITCHES = 2
    /** Предел ожидания соединения, с. | Connection wait limit, s. */
    const val CONNECT_MAX_S = 10
    /** Предел на переключение, с. | Switch limit, s. */
    const val SWITCH_MAX_S = 8
    /** Код узла России. | Russian node code. */
    const val RU_NODE = "RU"
}
