/*
 * A plain stand-in for Media3 Transformer's EncoderUtil, written from this project's callers: only the members they
 * call, asking the encoder's own capabilities.
 */
package androidx.media3.transformer;

import android.media.MediaCodecInfo;

public final class EncoderUtil {
    private EncoderUtil() {}

    public static boolean isBitrateModeSupported(MediaCodecInfo encoderInfo, String mimeType, int bitrateMode) {
        return encoderInfo.getCapabilitiesForType(mimeType).getEncoderCapabilities().isBitrateModeSupported(bitrateMode);
    }
}
