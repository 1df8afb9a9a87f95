/*
 * A plain stand-in for Media3 Transformer's EditedMediaItemSequence, written from this project's callers: only the
 * members they call. It holds the one item the callers put in it.
 */
package androidx.media3.transformer;

public final class EditedMediaItemSequence {
    public static final class Builder {
        private final EditedMediaItem item;

        public Builder(EditedMediaItem item) {
            this.item = item;
        }

        public EditedMediaItemSequence build() {
            return new EditedMediaItemSequence(item);
        }
    }

    final EditedMediaItem item;

    private EditedMediaItemSequence(EditedMediaItem item) {
        this.item = item;
    }
}
