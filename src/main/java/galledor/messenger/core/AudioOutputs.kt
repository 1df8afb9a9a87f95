/*
 * Turns three kinds of platform audio snapshot into lists of AudioOutput and picks entries from
 * such lists: single endpoints, a route bitmask with Bluetooth (id, name) pairs, and device
 * triples. Each source gives ids a different shape: "ep:", "bt:" or "dev:" prefixes, or the fixed
 * ids below. currentFromRoute looks for the "bt:" ids that fromRouteMask builds. The object holds
 * no state. Callers build a list first, then pass it to currentFromRoute, legacyCurrent, autoPick
 * or fallbackFor.
 */
package galledor.messenger.core

import galledor.messenger.ui.AudioOutput
import galledor.messenger.ui.AudioOutputKind

/** Pure selection/mapping rules for audio outputs. */
object AudioOutputs {

    // Fixed ids of the single earpiece, speaker and wired outputs.
    const val EARPIECE = "earpiece"
    const val SPEAKER = "speaker"
    const val WIRED = "wired"

    /**
     * Any code outside 1–4 yields null, so fromEndpoint returns null for that endpoint instead of
     * an entry.
     */
    fun kindOfEndpoint(type: Int): AudioOutputKind? = when (type) {
        1 -> AudioOutputKind.EARPIECE
        2 -> AudioOutputKind.BLUETOOTH
        3 -> AudioOutputKind.WIRED
        4 -> AudioOutputKind.SPEAKER
        else -> null
    }

    /** id = "ep:" + id конечной точки; имя сохраняется только для Bluetooth. */
    fun fromEndpoint(type: Int, name: String?, id: String): AudioOutput? =
        kindOfEndpoint(type)?.let { k ->
            AudioOutput("ep:$id", k, name?.takeIf { k == AudioOutputKind.BLUETOOTH && it.isNotBlank() })
        }

    /**
     * Список выходов по битовой маске маршрутов.
     *
     * @param bluetooth пары (id, name); при наличии бита Bluetooth каждая
     * пара даёт отдельный BLUETOOTH-пункт.
     */
    fun fromRouteMask(
        mask: Int,
        bluetooth: List<Pair<String, String?>>,
    ): List<AudioOutput> = buildList {
        // Entries are added as earpiece, wired, speaker, then Bluetooth, whatever the bit values.
        // For example, mask 14 (2|4|8) with pairs a and b gives wired, speaker, bt:a, bt:b.
        if (mask and 1 != 0)
            add(AudioOutput(EARPIECE, AudioOutputKind.EARPIECE))
        if (mask and 4 != 0)
            add(AudioOutput(WIRED, AudioOutputKind.WIRED))
        if (mask and 8 != 0)
            add(AudioOutput(SPEAKER, AudioOutputKind.SPEAKER))
        // If this bit is clear, the pairs are ignored. If it is set and the list is empty, nothing
        // is added.
        if (mask and 2 != 0)
            bluetooth.forEach { (id, name) ->
                add(AudioOutput("bt:$id", AudioOutputKind.BLUETOOTH, name?.takeIf { it.isNotBlank() }))
            }
    }

    /**
     * Маркер «текущий» по маршруту: для Bluetooth — сначала по id активного
     * устройства, иначе первый BLUETOOTH-пункт; для остальных — по kind.
     */
    fun currentFromRoute(route: Int, activeBluetooth: String?, list: List<AudioOutput>): AudioOutput? =
        when (route) {
            // Routes are matched as single bit values, so a route with several bits set (such as
            // 3) falls to else and yields null.
            1 -> list.firstOrNull { it.kind == AudioOutputKind.EARPIECE }
            8 -> list.firstOrNull { it.kind == AudioOutputKind.SPEAKER }
            4 -> list.firstOrNull { it.kind == AudioOutputKind.WIRED }
            // The entry whose id equals "bt:" plus activeBluetooth wins. If no id matches, the
            // first Bluetooth entry is used.
            2 ->
                list.firstOrNull { it.id == "bt:$activeBluetooth" }
                    ?: list.firstOrNull { it.kind == AudioOutputKind.BLUETOOTH }
            else -> null
        }

    /** Тип устройства (коды AudioDeviceInfo) → kind; неизвестные — null. */
    fun kindOfDevice(type: Int): AudioOutputKind? = when (type) {
        1 -> AudioOutputKind.EARPIECE
        2 -> AudioOutputKind.SPEAKER
        // Several device codes map to one kind, and fromDevices keeps only the first device of
        // each such kind.
        3, 4, 22 -> AudioOutputKind.WIRED
        7, 23, 26, 27 -> AudioOutputKind.BLUETOOTH
        else -> null
    }

    /**
     * Снимок Triple(type, deviceId, name) → список выходов. Не-Bluetooth
     * kind попадает в список один раз (первый); Bluetooth-устройства — каждое
     * своим пунктом. Имя сохраняется только для Bluetooth.
     */
    fun fromDevices(devices: List<Triple<Int, Int, String?>>): List<AudioOutput> = buildList {
        devices.forEach { (type, deviceId, name) ->
            val kind = kindOfDevice(type) ?: return@forEach
            // For each non-Bluetooth kind, only the first device is kept; a later one is checked
            // against what has already been added. For example, types 3 then 4 leave a single
            // wired "dev:" entry.
            if (kind != AudioOutputKind.BLUETOOTH && any { it.kind == kind }) return@forEach
            add(
                AudioOutput(
                    "dev:$deviceId",
                    kind,
                    name?.takeIf { kind == AudioOutputKind.BLUETOOTH && it.isNotBlank() },
                ),
            )
        }
    }

    /**
     * Текущий вывод по флагам: динамик, если включён; иначе Bluetooth, если
     * SCO подключён; иначе проводная гарнитура, иначе телефон.
     */
    fun legacyCurrent(list: List<AudioOutput>, speaker: Boolean, scoConnected: Boolean): AudioOutput? = when {
        // Speaker wins over an SCO connection when both flags are set. If the list lacks that
        // kind, the result is null; the next rule is not tried.
        speaker -> list.firstOrNull { it.kind == AudioOutputKind.SPEAKER }
        scoConnected -> list.firstOrNull { it.kind == AudioOutputKind.BLUETOOTH }
        else -> list.firstOrNull { it.kind == AudioOutputKind.WIRED }
            ?: list.firstOrNull { it.kind == AudioOutputKind.EARPIECE }
    }

    /** Из добавленных выходов — первый Bluetooth, иначе первый проводной. */
    fun autoPick(added: List<AudioOutput>): AudioOutput? =
        added.firstOrNull { it.kind == AudioOutputKind.BLUETOOTH }
            ?: added.firstOrNull { it.kind == AudioOutputKind.WIRED }

    /**
     * Исчезновение устройства: если выбранный id пропал из списка, замена —
     * первый пункт по порядку kind: earpiece → wired → speaker. null = выбор
     * цел либо некуда.
     */
    fun fallbackFor(chosenId: String?, list: List<AudioOutput>): AudioOutput? {
        // Returns null when nothing was chosen, when the list is empty, or when the chosen id is
        // still listed. A replacement is never Bluetooth.
        if (chosenId == null || list.isEmpty() || list.any { it.id == chosenId }) return null
        return listOf(AudioOutputKind.EARPIECE, AudioOutputKind.WIRED, AudioOutputKind.SPEAKER)
            .firstNotNullOfOrNull { kind -> list.firstOrNull { it.kind == kind } }
    }

    /**
     * Gives the lowercase kind name, such as "speaker", or a fixed placeholder for null.
     */
    fun describe(o: AudioOutput?): String = o?.kind?.name?.lowercase() ?: "нет"
}
