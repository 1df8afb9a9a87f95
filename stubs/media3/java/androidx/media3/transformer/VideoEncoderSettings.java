/*
 * A plain stand-in for Media3 Transformer's VideoEncoderSettings, written from this project's callers: only the
 * members they call. The stand-in encodes nothing, so the settings are taken and not kept.
 */
package androidx.media3.transformer;

public final class VideoEncoderSettings {
    public static final class Builder {
        public Builder setBitrate(int bitrate) {
            return this;
        }

        public Builder setBitrateMode(int bitrateMode) {
            return this;
        }

        public VideoEncoderSettings build() {
            return new VideoEncoderSettings();
        }
    }

    private VideoEncoderSettings() {}
}
