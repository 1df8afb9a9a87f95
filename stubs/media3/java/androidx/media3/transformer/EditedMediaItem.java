/*
 * A plain stand-in for Media3 Transformer's EditedMediaItem, written from this project's callers: only the members
 * they call. It holds the media item; the effects are taken and not applied, since the stand-in Transformer writes
 * the output from the input.
 */
package androidx.media3.transformer;

import androidx.media3.common.MediaItem;

public final class EditedMediaItem {
    public static final class Builder {
        private final MediaItem mediaItem;

        public Builder(MediaItem mediaItem) {
            this.mediaItem = mediaItem;
        }

        public Builder setEffects(Effects effects) {
            return this;
        }

        public EditedMediaItem build() {
            return new EditedMediaItem(mediaItem);
        }
    }

    final MediaItem mediaItem;

    private EditedMediaItem(MediaItem mediaItem) {
        this.mediaItem = mediaItem;
    }
}
