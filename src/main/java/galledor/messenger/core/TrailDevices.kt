/*
 * Passes audio device changes during a call to CallAudioTrail. On registration the system reports
 * every device it has as added; a report that covers all devices the AudioManager lists is taken
 * as that initial snapshot, any other as a device coming or going.
 */
package galledor.messenger.core

import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager

/** Слушатель аудиоустройств для следа звука звонка. */
class TrailDevices(private val audio: AudioManager) : AudioDeviceCallback() {

    override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) {
        val all = audio.getDevices(AudioManager.GET_DEVICES_ALL).map { it.id }.toSet()
        val initial = all.isNotEmpty() && addedDevices.map { it.id }.toSet() == all
        CallAudioTrail.devices(added = true, kinds(addedDevices), initial)
    }

    override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
        CallAudioTrail.devices(added = false, kinds(removedDevices), initial = false)
    }

    // Input and output sides of one device share a kind, so each kind is named once.
    private fun kinds(devices: Array<out AudioDeviceInfo>): List<String> =
        devices.mapNotNull { CallAudioTrail.deviceKind(it.type) }.distinct()
}
