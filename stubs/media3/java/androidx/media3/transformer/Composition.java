/*
 * A plain stand-in for Media3 Transformer's Composition, written from this project's callers: only the members they
 * call. It holds the one sequence that Transformer (the stand-in) writes the output from; the HDR mode is taken and
 * not applied, since the stand-in does no tone mapping.
 */
package androidx.media3.transformer;

public final class Composition {
    public static final int HDR_MODE_TONE_MAP_HDR_TO_SDR_USING_OPEN_GL = 2;

    public static final class Builder {
        private final EditedMediaItemSequence sequence;

        public Builder(EditedMediaItemSequence sequence) {
            this.sequence = sequence;
        }

        public Builder setHdrMode(int hdrMode) {
            return this;
        }

        public Composition build() {
            return new Composition(sequence);
        }
    }

    final EditedMediaItemSequence sequence;

    private Composition(EditedMediaItemSequence sequence) {
        this.sequence = sequence;
    }
}
