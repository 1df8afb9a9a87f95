/*
 * A plain stand-in for Media3 Transformer's DefaultEncoderFactory, written from this project's callers: only the
 * members they call. The requested settings are taken; there are no encoders here, so asking for one fails.
 */
package androidx.media3.transformer;

import android.content.Context;
import android.media.metrics.LogSessionId;
import androidx.media3.common.Format;

public final class DefaultEncoderFactory implements Codec.EncoderFactory {
    public static final class Builder {
        public Builder(Context context) {}

        public Builder setRequestedVideoEncoderSettings(VideoEncoderSettings settings) {
            return this;
        }

        public Builder setRequestedAudioEncoderSettings(AudioEncoderSettings settings) {
            return this;
        }

        public DefaultEncoderFactory build() {
            return new DefaultEncoderFactory();
        }
    }

    private DefaultEncoderFactory() {}

    @Override
    public Codec createForAudioEncoding(Format format, LogSessionId logSessionId) throws ExportException {
        throw new ExportException("no audio encoder in this stand-in", null, "ERROR_CODE_ENCODER_INIT_FAILED");
    }

    @Override
    public Codec createForVideoEncoding(Format format, LogSessionId logSessionId) throws ExportException {
        throw new ExportException("no video encoder in this stand-in", null, "ERROR_CODE_ENCODER_INIT_FAILED");
    }
}
