/*
 * A plain stand-in for Media3 Transformer's Codec, written from this project's callers: only the members they call.
 * The stand-in Transformer writes the output from the input and asks no factory for an encoder.
 */
package androidx.media3.transformer;

import android.media.metrics.LogSessionId;
import androidx.media3.common.Format;

public interface Codec {
    interface EncoderFactory {
        Codec createForAudioEncoding(Format format, LogSessionId logSessionId) throws ExportException;

        Codec createForVideoEncoding(Format format, LogSessionId logSessionId) throws ExportException;
    }
}
